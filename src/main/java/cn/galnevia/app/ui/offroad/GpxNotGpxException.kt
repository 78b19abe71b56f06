/*
 * Marks input as not GPX; GpxImporter.load turns it into NOT_GPX.
 */
package cn.galnevia.app.ui.offroad

class GpxNotGpxException : Exception("not gpx")
