package se.cyvadex.bbk

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards live cellular readings into the view model's mobile network and signal state.
 */
internal class MobnetCollector(private val viewModel: BbkViewModel) : FlowCollector<DeviceInformation.CellularInfo> {
    override suspend fun emit(value: DeviceInformation.CellularInfo) {
        if (TestMode.enabled) return
        // While accMobnet is set, the network name stays fixed and only the signal keeps updating.
        if (viewModel.accMobnet == null) {
            // Unknown, missing or Wi-Fi calling network types are not shown as a mobile network
            viewModel._liveMobnet.value = value.networkType.takeIf { it != "UNKNOWN" && it != "NONE" && it != "IWLAN" }
        }
        viewModel._mobileSignalDbm.value = value.signalDbm
        viewModel.publishConnection()
    }
}
