package placements

import com.minolin.tapsdk.models.TRPlacement

/**
 * The placements of the last init payload.
 */
object PlacementRegistry {
    var placements: List<TRPlacement> = emptyList()
}
