/*
 * Declares an empty class with no members or constructor parameters.
 */
package com.rensafen.simplelife.publish

class GetLocationPermission
