/*
 * Holds a process-wide system name in a static field and maps it to a company type: "Respel" gives
 * "respel", and any other value, including the initial empty string, gives "recoleccion".
 */
package com.dorrotor.geoaseo;

import android.app.Application;

public class Sigma_MyApplication extends Application {

	public static String sistema="";

	public static String getSistema() {
		return sistema;
	}


	public static void setSistema(String nuevoSistema){
		sistema = nuevoSistema;
	}

	public  static String obtenerTipoEmpresa(){

		String tipo;

		 switch (sistema){

			case "Respel":   tipo="respel";
				break;


			default:  tipo="recoleccion";
				break;

		}

		return tipo;
	}



}
