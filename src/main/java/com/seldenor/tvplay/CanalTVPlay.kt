/*
 * Keeps a channel's display data together with the session id and server address needed to open
 * it.
 */
package com.seldenor.tvplay

class CanalTVPlay(pnombre:String,purl:String,pimagen:String,pidsession:String,pipservidor:String,pindice:Int,pnumero:Int,pdescripcion:String)
{
    var nombre=pnombre
    var url=purl
    var imagen=pimagen
    var idsesion=pidsession
    var ipservidor=pipservidor
    var indice=pindice
    var numero=pnumero
    var descripcion=pdescripcion
}
