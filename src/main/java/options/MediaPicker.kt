package options

/**
 * What a picker shows and how it picks.
 */
object MediaPicker {
    interface MediaType

    object AllMedia : MediaType

    sealed class Kind {
        object Default : Kind()
    }
}
