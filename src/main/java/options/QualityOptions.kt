package options

/**
 * Image quality on the 0-100 compression scale.
 */
enum class QualityOptions(val value: Int) {
    Default(100)
}
