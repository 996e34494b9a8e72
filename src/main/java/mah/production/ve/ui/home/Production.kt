/*
 * Data class pairing an Int type with a path, with equality over both.
 */
package mah.production.ve.ui.home

data class Production(val type: Int, val path: String) {

}
