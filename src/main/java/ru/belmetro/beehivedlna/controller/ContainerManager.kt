package ru.belmetro.beehivedlna.controller

// A value is only applied once it has been set twice in a row; the first set stores it as a candidate.
class ContainerManager {

    private val NO_PARENT_ID = ""
    private val ROOT_ID = "0"
    private val ROOT_TITLE = "root"

    private var candidateParentId = NO_PARENT_ID
    private var candidateId = ROOT_ID
    private var candidateTitle = ROOT_TITLE

    var parentId: String = NO_PARENT_ID
        set(value) {
            // The root check reads the current id, so id must be applied before parentId. At the
            // root, parentId is always kept empty.
            if (candidateParentId == value) field = if (id == ROOT_ID) NO_PARENT_ID else value
            else
                candidateParentId = value
        }

    var id = ROOT_ID
        set(value) {
            if (candidateId == value) field = value else candidateId = value
        }

    var title = ROOT_TITLE
        set(value) {
            if (candidateTitle == value) field = value else candidateTitle = value
        }

    fun confirm() {
        // Setting id first matters: the parentId setter checks whether the new id is the root.
        id = candidateId
        parentId = candidateParentId
        title = candidateTitle
    }

    val isRoot get() = id == ROOT_ID
}
