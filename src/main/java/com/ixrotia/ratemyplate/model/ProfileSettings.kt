/*
 * Carries a single settings title as a mutable data class value.
 */
package com.ixrotia.ratemyplate.model

data class ProfileSettings(
    var title: String,
)
