/*
 * Holds the fixed navigation keys: hub, parent and back map a section or tool key to its hosting
 * section, owning primary section or return tool, and route turns a requested section and tool
 * into the key to show. Lookups are exact string matches, so unknown keys fall to each when's else
 * branch.
 */
package com.renlenia.app

object NavigationPolicy {
    val primarySections = listOf("overview", "documents", "tools", "projects")

    /**
     * Ten keys: the four primary sections plus six secondary ones, merged by set union.
     */
    val sections =
        primarySections.toSet() +
            setOf("home", "catalog", "cards", "bom", "materials", "work")

    /* Primary section that hosts the given section key. */
    fun hub(key: String): String = when (key) {
        "bom"       -> "documents"
        "cards"     -> "documents"
        "home",
        "catalog",
        "materials" -> "tools"
        "work"      -> "projects"
        else        -> key
    }

    /* Primary section a tool belongs to. */
    fun parent(key: String): String = when (key) {
        "bom"        -> "documents"
        "timesheet"  -> "documents"
        "company"    -> "projects"
        "cards"      -> "documents"
        "account"    -> "overview"
        "bom_library" -> "documents"
        "material_import" -> "documents"
        else         -> "tools"
    }

    /* Tool to return to from a nested tool; empty when there is none. */
    fun back(tool: String): String = when (tool) {
        "bom"             -> "bom_library"
        "material_import" -> "bom"
        "pipe_manual"     -> "pipe"
        else              -> ""
    }

    val tools = setOf(
        "cards",
        "bom",
        "catalog",
        "units",
        "pipe",
        "pipe_manual",
        "coating",
        "productivity",
        "concrete",
        "metal",
        "geometry",
        "timesheet",
        "material_import",
        "workshop",
        "account",
        "bom_library",
        "company"
    )

    /**
     * An empty tool stands for the section itself, so then only the section has to be known.
     */
    fun isVisible(section: String, tool: String): Boolean =
        sections.contains(section) && (tool.isEmpty() || tools.contains(tool))

    /**
     * Example: route("documents", "bom") gives "bom"; route("documents", "") gives "documents";
     * route("tools", "x") gives "overview".
     */
    fun route(section: String, tool: String): String =
        if (!isVisible(section, tool)) {
            "overview"
        } else if (tool.isNotEmpty()) {
            tool
        } else {
            section
        }
}
