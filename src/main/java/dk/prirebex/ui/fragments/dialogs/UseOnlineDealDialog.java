/*
 * Declares an empty class with no fields or methods.
 */
package dk.prirebex.ui.fragments.dialogs;

public class UseOnlineDealDialog {
}
