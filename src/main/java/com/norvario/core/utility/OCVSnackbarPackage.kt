/*
 * Value holder for a snackbar's button text and its tap and dismiss actions.
 */
package com.norvario.core.utility

import com.norvario.core.transactions.Delegate

/**
 * The action button of a snackbar (CoordinatorActivity.displaySnackbar): its [text], the
 * [action] run when it is tapped, and the [secondAction] run when the snackbar goes away
 * without the button being tapped.
 */
class OCVSnackbarPackage(val text: String, val action: Delegate?, val secondAction: Delegate?) {
    /**
     * Sets no second action, so there is no action for a dismissal without a tap.
     */
    constructor(text: String, action: Delegate?) : this(text, action, null)
}
