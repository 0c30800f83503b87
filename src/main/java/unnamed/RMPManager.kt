/*
 * Holds shared, mutable state in a singleton: the current profile, a selected plate, plate lists
 * and search text.
 */
package unnamed

import com.ixrotia.ratemyplate.model.MyPlate
import com.ixrotia.ratemyplate.model.PlateNumber
import com.ixrotia.ratemyplate.model.Profile

object RMPManager{
    var profile: Profile? = null
    var selectedPlateNumber: MyPlate.Other? = null
    var others: ArrayList<MyPlate.Other>? = null
    var family: ArrayList<MyPlate.Other>? = null
    /**
     * Starts as an empty string rather than null, unlike the other fields, though null can still
     * be assigned.
     */
    var searchPlateNumber: String? = ""
    var plateNumber: List<PlateNumber.Datum>? = null
}
