/*
 * Parses a CTS URN of the form urn:cts:NAMESPACE:GROUP[.WORK[.VERSION[.EXEMPLAR]]][:PASSAGE]
 * into its namespace, the dot-separated parts of its work component and its passage component,
 * which may be a range "BEGIN-END". A string that is not a CTS URN is rejected when the object is
 * built, and toString gives back the string it was built from.
 */
package edu.harvard.chs.cts3

class CtsUrn {

	/** Levels of the work component: how many dot-separated parts it has. */
	static final int GROUP_LEVEL = 1
	static final int WORK_LEVEL = 2
	static final int VERSION_LEVEL = 3
	static final int EXEMPLAR_LEVEL = 4

	/** Level of each element name of the text inventory's work hierarchy. */
	private static final Map LABEL_LEVELS = [textgroup: GROUP_LEVEL, work: WORK_LEVEL,
		edition: VERSION_LEVEL, translation: VERSION_LEVEL, exemplar: EXEMPLAR_LEVEL]

	final String asString
	final String ctsNamespace
	final List workParts
	/** Passage reference, or null when the URN has none. */
	final String passageComponent
	/** Ends of a range passage, null when the passage is not a range. */
	final String rangeBegin
	final String rangeEnd

	/**
	* Constructor from the string form of a URN.
	* @param urnStr String of a CTS URN.
	* @throws IllegalArgumentException if urnStr is not a CTS URN.
	*/
	CtsUrn(String urnStr) {
		def parts = urnStr.split(":")
		workParts = parts.size() > 3 ? parts[3].tokenize(".") : []
		if (parts.size() < 4 || parts.size() > 5 || parts[0] != "urn" || parts[1] != "cts" || !parts[2]
			|| workParts.size() < GROUP_LEVEL || workParts.size() > EXEMPLAR_LEVEL) {
			throw new IllegalArgumentException("Not a CTS URN: ${urnStr}")
		}
		asString = urnStr
		ctsNamespace = parts[2]
		passageComponent = parts.size() == 5 ? parts[4] : null
		if (passageComponent?.contains("-")) {
			(rangeBegin, rangeEnd) = passageComponent.split("-", 2)
		}
	}

	static Integer levelForLabel(String label) {
		return LABEL_LEVELS[label]
	}

	/** A parsed CtsUrn is always a CTS URN. */
	boolean isUrn() {
		return true
	}

	int getWorkLevel() {
		return workParts.size()
	}

	/**
	* Text group id, in the inventory's projid form NAMESPACE:id when registered is true.
	*/
	String getTextGroup(boolean registered = true) {
		return workPart(0, registered)
	}

	String getWork(boolean registered = true) {
		return workPart(1, registered)
	}

	String getVersion(boolean registered = true) {
		return workPart(2, registered)
	}

	private String workPart(int idx, boolean registered) {
		def id = workParts[idx]
		return (registered && id) ? ctsNamespace + ":" + id : id
	}

	String getUrnWithoutPassage() {
		return "urn:cts:" + ctsNamespace + ":" + workParts.join(".")
	}

	boolean isRange() {
		return rangeBegin != null
	}

	/**
	* Number of dot-separated parts of the passage (of its beginning, for a range), 0 without
	* a passage.
	*/
	int getPassageLevel() {
		return passageParts().size()
	}

	int getCitationDepth() {
		return getPassageLevel()
	}

	/**
	* The passage cut to its first level parts.
	*/
	String getPassage(int level) {
		return passageParts().take(level).join(".")
	}

	/**
	* The whole URN with its passage cut to depth parts.
	*/
	String trimPassage(int depth) {
		return getUrnWithoutPassage() + ":" + getPassage(depth)
	}

	private List passageParts() {
		return (isRange() ? rangeBegin : passageComponent)?.tokenize(".") ?: []
	}

	String toString() {
		return asString
	}
}
