/*
 * Wraps the view model's refreshLive call as a standalone action.
 */
package br.com.cyvirel.radioguacu.app.ui

internal fun AppViewModel.refreshLiveAction() {
    refreshLive()
}
