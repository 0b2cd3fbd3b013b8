/*
 * Enumerates three possible origins for a pack: live, cached or fallback.
 */
package com.raldavia.malyaar.ui

enum class PackSource { LIVE, CACHE, FALLBACK }
