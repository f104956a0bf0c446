/*
 * Two calendar display modes: a list view and a month view.
 */
package de.solvevo.feature.calendar

enum class ViewMode { List, Month }
