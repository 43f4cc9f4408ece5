// Stand-in for the restaurant's REST backend: fake ticket printers.
// A "printed" ticket is written to standard output; an offline printer prints nothing.
package stubs

data class PrintResult(val printed: Boolean, val error: String?)

class PrinterStub(
    val code: String,
    val name: String,
    val address: String, // only a label such as "cocina.local:9100"; nothing is ever connected to
    var online: Boolean,
) {
    fun print(text: String): PrintResult {
        if (!online) return PrintResult(false, "Impresora $name fuera de línea")
        val ticket = buildString {
            appendLine("=== printer $name ($address) ===")
            append(text)
            if (!text.endsWith("\n")) appendLine()
        }
        synchronized(System.out) {
            System.out.print(ticket)
            System.out.flush()
        }
        return PrintResult(true, null)
    }
}
