/*
 * Exposes PathHelperBase as a concrete class and adds no members of its own.
 */
package app.paths

class PathHelper : PathHelperBase()
