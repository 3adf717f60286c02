package navigation

/**
 * What a back press does in the open presentation. The page sends the name.
 */
enum class BackButtonState {
    CloseState,
    AbandonState,
    DismissState,
}
