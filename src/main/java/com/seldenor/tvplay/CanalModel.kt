/*
 * Holds a channel's index, number, name, stream address, image and description, all mutable and
 * nullable.
 */
package com.seldenor.tvplay

class CanalModel()
{
    var indice:Int?=null
    var numero:Int?=null
    var nombre:String?=null
    var m3u8:String?=null
    var imagen:String?=null
    var descripcion:String?=null
}
