/*
 * Returns the server client's personal measurements response as is, without unpacking it.
 */
package com.renlenia.app.server

internal suspend fun personalMeasurementResponse(client: ServerClient) = client.personalMeasurements()
