package se.cyvadex.bbk

import dagger.hilt.android.HiltAndroidApp

/**
 * Empty Application class annotated with [@HiltAndroidApp], which generates
 * the base class Hilt injects into and sets up the application-scoped
 * dependency container.
 */
@HiltAndroidApp
class BbkApplication : Hilt_BbkApplication()
