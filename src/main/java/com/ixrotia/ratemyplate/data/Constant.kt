/*
 * Holds shared constant values in a companion object: rating values from like (1) to dislike (-1),
 * gender labels, numeric codes and a 200 response code.
 */
package com.ixrotia.ratemyplate.data

class Constant {

    companion object {
        const val PACKAGE = "package"
        const val LIKE = 1
        const val NEUTRAL = 0
        const val DISLIKE = -1
        const val MALE = "Male"
        const val FEMALE = "Female"
        const val OTHERS = 0
        const val FAMILY = 1
        const val OTHER = "Other"
        const val COMMENT = 1
        const val DEFAULT = 2
        const val OK_CODE = 200
    }
}
