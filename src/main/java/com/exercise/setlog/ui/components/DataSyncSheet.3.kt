package com.exercise.setlog.ui.components

import com.exercise.setlog.companion.DesktopCompanionEndpoint

// Forwards the endpoint's URL to the given callback.
private fun dataSyncEndpointUrlFirst(onEndpoint: (String) -> Unit, endpoint: DesktopCompanionEndpoint) {
    // Calls the callback once, on the caller's thread, passing the URL unchecked.
    onEndpoint(endpoint.url)
}

// Forwards the endpoint's URL to the given callback.
private fun dataSyncEndpointUrlSecond(onEndpoint: (String) -> Unit, endpoint: DesktopCompanionEndpoint) {
    // Behaves identically to dataSyncEndpointUrlFirst.
    onEndpoint(endpoint.url)
}
