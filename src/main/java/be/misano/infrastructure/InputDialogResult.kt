/*
 * Pairs the button a dialog was closed with and the entered text, both empty by default.
 */
package be.misano.infrastructure

class InputDialogResult {

    var buttonSource = ""
    var inputValue = ""
}
