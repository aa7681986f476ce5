/*
 * Turns response text into DOM node lists or JSON arrays, and flattens XML nodes into a
 * JSONObject. A caller parses a string with String2XMLList, narrows it with FindtheNodeList to the
 * children of the first matching element, then passes those children to XMLList2JSON to get
 * name/value pairs. Parse failures are logged and returned as null rather than thrown, so callers
 * must check for null.
 */
package com.pelrevo.i2b.weatherdata

import android.util.Log
import com.google.gson.GsonBuilder
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.NodeList
import org.xml.sax.InputSource

class cDataManager{
    fun String2XMLList(Source_String: String, Identifier: String): NodeList?{
        try{
            var src_is = InputSource(StringReader(Source_String))
            var XMLdoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(src_is)
            // Normalizing merges adjacent text nodes, so each element's text becomes a single
            // first child, which XMLList2JSON depends on.
            XMLdoc.documentElement.normalize()
            return XMLdoc.getElementsByTagName(Identifier)
        }catch(e:Exception){
            Log.d("[Exception]", "in String2JSON()")
            return null
        }
    }

    fun String2JSONArray(Source_String: String, Identifier: String): JSONArray?{
        try{
            GsonBuilder().create()
            // The string must be a JSON object whose Identifier key holds an array. A missing key
            // or a non-array value goes to the catch and yields null.
            val src_json: JSONObject = JSONObject(Source_String)
            return src_json.getJSONArray(Identifier)
        }catch(e:Exception){
            Log.d("[Exception]", "in String2JSON()")
            return null
        }
    }

    // Depth-first search for the first node named Identifier; scans at most 1001 siblings per level
    fun FindtheNodeList(Source_XMLList: NodeList, Identifier: String): NodeList?{
        var i: Int = 0
        while(true){
            if(Source_XMLList.item(i)==null) break
            if(Source_XMLList.item(i).nodeName==Identifier){
                return Source_XMLList.item(i).childNodes
            }else{
                // Each non-matching node is searched in full before its next sibling, so the match
                // returned is the first in document order.
                var ret:NodeList? = FindtheNodeList(Source_XMLList.item(i).childNodes ?: return null, Identifier)
                if(ret!=null) return ret
            }
            if(i>=1000) break
            i++
        }
        return null
    }

    // Collects name/text pairs of the given nodes, skipping plain text nodes
    fun XMLList2JSON(Source_XMLList: NodeList): JSONObject{
        val JSON_toMake: JSONObject = JSONObject()

        var i: Int = 0
        while(true){
            if(Source_XMLList.item(i)==null) break
            // Whitespace text between elements is skipped, and the index still advances.
            if(Source_XMLList.item(i).nodeName=="#text") { i++; continue }
            if(Source_XMLList.item(i).nodeName!=null
                && Source_XMLList.item(i).nodeValue!=null){
                // Element nodes have a null nodeValue, so they fall through to the else branch.
                JSON_toMake.accumulate(Source_XMLList.item(i).nodeName, Source_XMLList.item(i).nodeValue)
            }else{
                // Only the element's first child text is taken. For example, <tm>2020</tm> gives
                // "tm":"2020", while an element whose first child is another element is dropped.
                if(Source_XMLList.item(i).childNodes.item(0)!=null
                    && Source_XMLList.item(i).childNodes.item(0).nodeName=="#text"
                    && Source_XMLList.item(i).childNodes.item(0).nodeValue!=null){
                    // accumulate turns repeated names into an array. For example, <a>1</a><a>2</a>
                    // gives "a":["1","2"].
                    JSON_toMake.accumulate(Source_XMLList.item(i).nodeName, Source_XMLList.item(i).childNodes.item(0).nodeValue)
                }
                if(i>=1000) break
            }
            i++

        }
        return JSON_toMake
    }

}
