/*
 * Declares a singleton list serializer whose elements are AlongWeatherItem values, encoded with
 * that class's generated serializer.
 */
package cn.galnevia.app.data

object AlongWeatherItemListSerializer :
    LenientListSerializer<AlongWeatherItem>({ AlongWeatherItem.serializer() })
