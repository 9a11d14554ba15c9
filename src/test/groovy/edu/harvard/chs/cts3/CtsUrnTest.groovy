/*
 * Checks how CtsUrn splits a URN string into its namespace, work parts and passage, what its
 * getters derive from those parts, and which strings its constructor refuses.
 */
package edu.harvard.chs.cts3

import org.junit.Test

class CtsUrnTest {

	@Test
	void versionUrnWithPassageGivesItsParts() {
		def urn = new CtsUrn("urn:cts:greekLit:tlg0012.tlg001.sample:1.5.2")
		assert urn.toString() == "urn:cts:greekLit:tlg0012.tlg001.sample:1.5.2"
		assert urn.ctsNamespace == "greekLit"
		// With the default registered = true, each id gets the namespace as a prefix, e.g.
		// "greekLit:tlg0012"; with false the bare id comes back.
		assert [urn.getTextGroup(), urn.getWork(), urn.getVersion()] == ["greekLit:tlg0012", "greekLit:tlg001", "greekLit:sample"]
		assert [urn.getTextGroup(false), urn.getWork(false), urn.getVersion(false)] == ["tlg0012", "tlg001", "sample"]
		assert urn.workLevel == CtsUrn.VERSION_LEVEL
		assert urn.urnWithoutPassage == "urn:cts:greekLit:tlg0012.tlg001.sample"
		assert urn.passageComponent == "1.5.2"
		assert !urn.isRange()
		assert urn.passageLevel == 3 && urn.citationDepth == 3
		// getPassage keeps the first parts: level 2 of 1.5.2 is 1.5.
		assert urn.getPassage(2) == "1.5"
		assert urn.trimPassage(1) == "urn:cts:greekLit:tlg0012.tlg001.sample:1"
	}

	@Test
	void rangeCountsLevelsOfItsBeginning() {
		def urn = new CtsUrn("urn:cts:greekLit:tlg0012.tlg001.sample:1-2.10")
		assert urn.isRange()
		assert urn.rangeBegin == "1" && urn.rangeEnd == "2.10"
		// Only the beginning counts: "1" has one level even though the end "2.10" has two.
		assert urn.passageLevel == 1
	}

	@Test
	void workAndGroupUrnsHaveNoPassage() {
		def work = new CtsUrn("urn:cts:greekLit:tlg0012.tlg001")
		assert work.workLevel == CtsUrn.WORK_LEVEL
		// A work URN has no third work part, and workPart adds the prefix only to an id that is
		// present, so the result is null.
		assert work.getVersion() == null
		assert work.passageComponent == null && work.passageLevel == 0 && !work.isRange()
		// Java's split drops trailing empty strings, so the trailing colon leaves four parts and
		// no passage.
		assert new CtsUrn("urn:cts:greekLit:tlg0012.tlg001:").urnWithoutPassage == "urn:cts:greekLit:tlg0012.tlg001"
		assert new CtsUrn("urn:cts:greekLit:tlg0012").workLevel == CtsUrn.GROUP_LEVEL
		assert new CtsUrn("urn:cts:greekLit:tlg0012.tlg001.sample.ex1").workLevel == CtsUrn.EXEMPLAR_LEVEL
	}

	@Test
	void stringThatIsNotACtsUrnIsRejected() {
		// Each string fails a different check: too few colon parts, no work component, "isbn" for
		// "cts", no leading "urn", an empty namespace, five work parts, and six colon parts.
		["", "urn:cts:greekLit", "urn:isbn:0140275363", "cts:greekLit:tlg0012.tlg001:1.1",
		 "urn:cts::tlg0012", "urn:cts:greekLit:a.b.c.d.e", "urn:cts:greekLit:tlg0012.tlg001:1.1:2"].each { str ->
			try {
				new CtsUrn(str)
				// An AssertionError is not caught by the IllegalArgumentException catch, so an
				// accepted string fails the test.
				assert false, "accepted ${str}"
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	void inventoryElementNamesGiveLevels() {
		// Edition and translation share the version level 3.
		assert ["textgroup", "work", "edition", "translation", "exemplar"].collect { CtsUrn.levelForLabel(it) } == [1, 2, 3, 3, 4]
	}
}
