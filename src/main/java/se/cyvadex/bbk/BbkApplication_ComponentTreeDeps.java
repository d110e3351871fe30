/*
 * Empty final class with no members, fields or methods.
 */
package se.cyvadex.bbk;

public final class BbkApplication_ComponentTreeDeps {
}
