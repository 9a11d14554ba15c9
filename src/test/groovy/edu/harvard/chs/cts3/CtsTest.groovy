/*
 * Drives each reply method of Cts over the sample edition, whose book 1 holds 12 lines and book 2
 * holds 10, and reads the XML replies through the SampleData helpers. A reply that fails is a
 * CTSError document, and code pulls its error code out so that each test can assert which code a
 * bad level, a bad range or a reference the sample lacks gives.
 */
package edu.harvard.chs.cts3

import org.junit.Test

import static edu.harvard.chs.cts3.SampleData.*

/** Each request through Cts, with the sample inventory and the PostgreSQL repository. */
class CtsTest {

	// Builds a passage URN of the sample edition, e.g. "1.12" gives EDITION + ":1.12".
	static CtsUrn urn(String passage) {
		return new CtsUrn(EDITION + ":" + passage)
	}

	// Gives null for any root other than CTSError, so a successful reply never matches an expected
	// code.
	static String code(String reply) {
		return parse(reply).name() == "CTSError" ? texts(reply, "code")[0] : null
	}

	@Test
	void capabilitiesReplyHoldsTheInventory() {
		def reply = parse(getCts().replyToGetCapabilities())
		assert reply.name() == "GetCapabilities"
		assert reply.reply.TextInventory.textgroup.work.edition.@projid == "greekLit:sample"
	}

	@Test
	void validReffWithAndWithoutLevel() {
		def cts = getCts()
		// 22 is the 12 lines of book 1 plus the 10 of book 2, so without a level the reply lists
		// references down to the lines.
		assert texts(cts.replyToGetValidReff(new CtsUrn(EDITION)), "urn").size() == 22
		def byLevel = cts.replyToGetValidReff(EDITION, 1)
		assert texts(byLevel, "urn") == urns("1", "2")
		// 2 agrees with the sample's citation scheme, whose only leaf is the line at depth 2.
		assert texts(byLevel, "minimumLeaf") == ["2"]
		// A range lists both of its ends and what lies between them: 1.2-1.4 gives three URNs.
		assert texts(cts.replyToGetValidReff(EDITION + ":1.2-1.4", 2), "urn") == urns("1.2", "1.3", "1.4")
		assert texts(cts.replyToGetValidReff(EDITION + ":2", 2), "urn").size() == 10
	}

	@Test
	void validReffRejectsBadLevelsAndUrns() {
		def cts = getCts()
		assert code(cts.replyToGetValidReff(EDITION, 0)) == "4"
		assert code(cts.replyToGetValidReff(EDITION, 3)) == "4"
		assert code(cts.replyToGetValidReff(EDITION + ":2", 3)) == "4"
		assert code(cts.replyToGetValidReff(EDITION + ":2.1", 1)) == "4"
		assert code(cts.replyToGetValidReff(EDITION + ":1.1-2.1", 3)) == "4"
		// Book 3 is not in the sample, which answers code 3 rather than 4.
		assert code(cts.replyToGetValidReff(EDITION + ":3", 2)) == "3"
		assert code(cts.replyToGetValidReff(urn("3"))) == "3"
	}

	@Test
	void firstRefAndPrevNext() {
		def cts = getCts()
		assert texts(cts.replyToGetFirstRef(EDITION), "ref") == urns("1.1")
		assert code(cts.replyToGetFirstRef(EDITION + ":3.1")) == "3"
		def prevNext = parse(cts.replyToGetPrevNextUrn(urn("1.12")))
		assert prevNext.reply.prevnext.prev.urn.text() == EDITION + ":1.11"
		// The neighbours of the last line of book 1 cross into book 2.
		assert prevNext.reply.prevnext.next.urn.text() == EDITION + ":2.1"
		assert code(cts.replyToGetPrevNextUrn(urn("3.1"))) == "3"
	}

	@Test
	void passageWithAndWithoutContext() {
		def cts = getCts()
		def reply = parse(cts.replyToGetPassage(urn("1.1")))
		assert reply.reply.'@xml:lang' == "grc"
		assert reply.reply.TEI.text.body.div.l.text() == "μῆνιν ἄειδε θεὰ Πηληϊάδεω Ἀχιλῆος"
		assert parse(cts.replyToGetPassage(urn("2.5"), 2)).reply.TEI.text.body.div.l*.@n*.text() == ["3", "4", "5", "6", "7"]
		assert texts(cts.replyToGetPassage(urn("2.5"), 2), "requestContext") == ["2"]
		assert code(cts.replyToGetPassage(urn("2.5"), -1)) == "4"
		assert code(cts.replyToGetPassage(urn("3.1"))) == "3"
	}

	@Test
	void passagePlusAddsContextAndNeighbours() {
		def cts = getCts()
		def plain = parse(cts.replyToGetPassagePlus(urn("1.1-1.3"))).reply
		assert plain.passage.TEI.text.body.div.l.size() == 3
		// The range starts at the first line, so prev holds no urn, and next is the line after the
		// range's end.
		assert plain.prevnext.prev.urn.size() == 0 && plain.prevnext.next.urn.text() == EDITION + ":1.4"
		def withContext = parse(cts.replyToGetPassagePlus(urn("2.5"), 1)).reply
		assert withContext.passage.TEI.text.body.div.l*.@n*.text() == ["4", "5", "6"]
		assert withContext.context.urn*.text() == urns("2.4", "2.6")
		// With context, next is still the line after 2.5 itself, the same line that the context
		// lists last.
		assert withContext.prevnext.next.urn.text() == EDITION + ":2.6"
		assert code(cts.replyToGetPassagePlus(urn("2.5"), -2)) == "4"
		// A range whose end comes before its beginning answers code 3.
		assert code(cts.replyToGetPassagePlus(urn("1.3-1.1"))) == "3"
	}

	@Test
	void citableTextIsTheWholeEdition() {
		def cts = getCts()
		def reply = parse(cts.replyToGetCitableText(new CtsUrn(EDITION)))
		assert reply.reply.TEI.text.body.div*.@n*.text() == ["1", "2"]
		// The '**' search counts l elements at any depth, so all 22 lines are inside the two book
		// divs.
		assert reply.reply.'**'.findAll { it.name() == "l" }.size() == 22
		assert code(cts.replyToGetCitableText(new CtsUrn("urn:cts:greekLit:tlg0012.tlg001.missing"))) == "3"
	}
}
