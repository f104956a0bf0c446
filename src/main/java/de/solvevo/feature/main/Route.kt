/*
 * Defines the app's navigation destinations as a closed set, so a when over Route can cover every
 * case; only Handover carries data, a create-mode flag defaulting to false.
 */
package de.solvevo.feature.main

sealed class Route {
    /** [create] = open the handover screen in create mode. */
    data class Handover(val create: Boolean = false) : Route()

    data object Children : Route()
    data object Documents : Route()
    data object Archive : Route()
    data object Export : Route()
    data object Audit : Route()
    data object Partner : Route()
    data object More : Route()
    data object Profile : Route()
    data object Settings : Route()
    data object Paywall : Route()
    data object KindMode : Route()
    data object KindInvite : Route()
    data object Legal : Route()
}
