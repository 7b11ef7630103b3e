/*
 * Holds one row of the backup list as two strings, an element and its kept-event count, set once
 * in the constructor and only read through the getters.
 */
package adaptadores;

/** A row of the pending backup list: an element and how many of its events are kept. */
public class ItemBackup {

    private String elemento;
    private String cantidad;

    public ItemBackup(String elemento, String cantidad) {
        this.elemento = elemento;
        this.cantidad = cantidad;
    }

    public String getElemento() {
        return elemento;
    }

    public String getCantidad() {
        return cantidad;
    }
}
