package app.paths

/** The base that PathHelper builds on. */
open class PathHelperBase
