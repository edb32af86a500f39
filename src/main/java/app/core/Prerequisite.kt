/*
 * Pairs a nullable id with the prerequisiteId string it requires.
 */
package app.core

class Prerequisite(val id: String?, val prerequisiteId: String) {
}
