/*
 * Holds one team operator's name and the start and end of his work as plain strings; the
 * constructor and setters store exactly what they are given, with no parsing or checks.
 */
package com.dorrotor.geoaseo;

/** An operator of the day's team with the start and end of his work. */
public class operario {

    private String nombre;
    /**
     * Both hours stay as text, in whatever format the caller passes in.
     */
    private String hora_inicio;
    private String hora_fin;

    public operario(String nombre, String hora_inicio, String hora_fin) {
        this.nombre = nombre;
        this.hora_inicio = hora_inicio;
        this.hora_fin = hora_fin;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getHora_inicio() {
        return hora_inicio;
    }

    public void setHora_inicio(String hora_inicio) {
        this.hora_inicio = hora_inicio;
    }

    public String getHora_fin() {
        return hora_fin;
    }

    public void setHora_fin(String hora_fin) {
        this.hora_fin = hora_fin;
    }
}
