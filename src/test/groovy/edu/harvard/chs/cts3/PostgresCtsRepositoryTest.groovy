/*
 * Exercises PostgresCtsRepository on ref_node rows: the sample edition that SampleData loads once
 * and, through booksRepository, a second work whose rows are written again on each call. The
 * asserts fix how a node's content is wrapped in the elements of its ancestor path, how
 * neighbours, counts, reference lists and context follow sequence order, which negative numbers
 * getLeafNodeDepth returns, and when urnTopology gives null.
 */
package edu.harvard.chs.cts3

import org.junit.Test

import static edu.harvard.chs.cts3.SampleData.*

/** Runs against the sample rows in the database that the README names. */
class PostgresCtsRepositoryTest {

	// Stored content keeps its double quotes, while the wrapping ancestor elements come out with
	// single quotes.
	static final String LINE_1 = '<l n="1">μῆνιν ἄειδε θεὰ Πηληϊάδεω Ἀχιλῆος</l>'

	static final String BOOKS = "urn:cts:greekLit:tlg0012.tlg002.books"

	CtsUrn urn(String passage) {
		return new CtsUrn(EDITION + ":" + passage)
	}

	CtsUrn books(String passage) {
		return new CtsUrn(BOOKS + ":" + passage)
	}

	/**
	 * Books 1, 2 and 20 of another work, stored out of document order, where 1.1 prefixes 1.10,
	 * 2 prefixes 20 and line 2.2 stands one element deeper than the others.
	 */
	PostgresCtsRepository booksRepository() {
		def repo = getRepository()
		// Deleting first leaves one row per reference however many tests call this on the shared
		// repository.
		repo.sql.execute("DELETE FROM ref_node WHERE urn LIKE ?", [BOOKS + ":%"])
		// Rows go in out of order, and sequence_num 101 to 106 puts them in the order 1.1, 1.10,
		// 2.1, 2.2, 20.1, 20.2.
		[["20.1", 105, "div[@n='20']"], ["1.10", 102, "div[@n='1']"], ["1.1", 101, "div[@n='1']"],
		 ["2.1", 103, "div[@n='2']"], ["2.2", 104, "div[@n='2']/lg"], ["20.2", 106, "div[@n='20']"]].each { ref, seq, path ->
			repo.sql.execute("INSERT INTO ref_node (urn, sequence_num, ancestorpath, node_content, citation_template) VALUES (?, ?, ?, ?, ?)",
				[BOOKS + ":" + ref, seq, "/TEI/text/body/" + path, "<l n='${ref}'/>".toString(), "?.?"])
		}
		return repo
	}

	@Test
	void firstAndLastNodesAndRefsOfTheWork() {
		def repo = getRepository()
		// The first line comes back wrapped in TEI, text, body and its book's div.
		assert repo.getFirstNode(EDITION) == "<TEI><text><body><div n='1'>${LINE_1}</div></body></text></TEI>"
		assert repo.getLastNode(EDITION).contains('<l n="10">πάντα')
		assert repo.getFirstRef(EDITION) == "1.1"
		assert repo.getLastRef(EDITION) == "2.10"
	}

	@Test
	void logicalNeighboursStayInsideTheWork() {
		def repo = getRepository()
		assert repo.getLogicalNext(urn("1.1")).contains('<l n="2">')
		// The line after 1.12 is wrapped in book 2's div.
		assert repo.getLogicalNext(urn("1.12")).contains("<div n='2'><l n=\"1\">")
		assert repo.getLogicalPrev(urn("1.10")).contains('<l n="9">')
		// No line before the first or after the last gives null.
		assert repo.getLogicalPrev(urn("1.1")) == null
		assert repo.getLogicalNext(urn("2.10")) == null
		// Only one line precedes 1.2, so asking for 3 returns just 1.1. The wrapping <x> makes the
		// returned fragment parse as one document.
		assert texts("<x>" + repo.getLogicalPrevN(urn("1.2"), 3) + "</x>", "l") == [LINE_1 - '<l n="1">' - '</l>']
		// Three lines after 1.11 run 1.12, 2.1, 2.2, across the book edge.
		assert parse("<x>" + repo.getLogicalNextN(urn("1.11"), 3) + "</x>").l*.@n*.text() == ["12", "1", "2"]
	}

	@Test
	void containedNodesAndLeafDepth() {
		def repo = getRepository()
		assert repo.countContainedNodes(EDITION) == 22
		assert repo.countContainedNodes(urn("1")) == 12
		assert repo.countContainedNodes(urn("1.1")) == 1
		// 1.11, 1.12, 2.1 and 2.2 make 4. A reference that is not stored gives -1.
		assert repo.countContainedNodes(urn("1.11-2.2")) == 4
		assert repo.countContainedNodes(urn("3.1")) == -1
		// Container endpoints take their own lines alone, whatever order the rows come back in.
		def other = booksRepository()
		// 1.1, 1.10, 2.1 and 2.2 make 4: the end "2" takes book 2's lines but not book 20's,
		// though "2" is a prefix of "20".
		assert other.countContainedNodes(books("1.1-2")) == 4
		// 2.1, 2.2, 20.1 and 20.2 make 4.
		assert other.countContainedNodes(books("2-20")) == 4
		assert repo.getLeafNodeDepth(urn("2")) == 2
		// -99 for a URN without a passage, -88 for a range, -1 for a book that is not stored.
		assert repo.getLeafNodeDepth(new CtsUrn(EDITION)) == -99
		assert repo.getLeafNodeDepth(urn("1.1-1.2")) == -88
		assert repo.getLeafNodeDepth(urn("3")) == -1
		assert repo.isContainer(urn("1")) && !repo.isContainer(urn("1.1"))
	}

	@Test
	void accessibleUrnsAndRanges() {
		def repo = getRepository()
		// A range is accessible when both ends are stored and in order. A reversed range is not.
		assert repo.urnAccessible(urn("1.10")) && repo.urnAccessible(urn("1.2-2.3"))
		assert !repo.urnAccessible(urn("3.1"))
		assert !repo.urnAccessible(urn("2.3-1.2"))
	}

	@Test
	void validReffByLevelAndPassage() {
		def repo = getRepository()
		assert texts("<r>" + repo.getReff(new CtsUrn(EDITION), 1) + "</r>", "urn") == urns("1", "2")
		// The list is turned into an array to match the varargs of urns, giving 2.1 to 2.10.
		assert texts("<r>" + repo.getReff(urn("2"), 2) + "</r>", "urn") == urns((1..10).collect { "2.${it}" } as String[])
		assert texts("<r>" + repo.getReff(urn("1.11-2.2"), 2) + "</r>", "urn") == urns("1.11", "1.12", "2.1", "2.2")
		assert texts("<r>" + repo.getReff(new CtsUrn(EDITION)) + "</r>", "urn").size() == 22
	}

	@Test
	void prevNextReffAtEachDepth() {
		def repo = getRepository()
		assert repo.getPrevNextReff(urn("1.12")) == "<prevnext><prev><urn>${EDITION}:1.11</urn></prev><next><urn>${EDITION}:2.1</urn></next></prevnext>"
		// At book depth the neighbours are books, and book 2 has none after it.
		assert repo.getPrevNextReff(urn("2")) == "<prevnext><prev><urn>${EDITION}:1</urn></prev><next/></prevnext>"
		assert repo.getPrevNextReff(urn("1.1-1.3")) == "<prevnext><prev/><next><urn>${EDITION}:1.4</urn></next></prevnext>"
		// A reversed range gives a CTSError with code 3 instead of a prevnext element.
		assert repo.getPrevNextReff(urn("1.3-1.1")).contains("<code>3</code>")
	}

	@Test
	void passagesOfNodesContainersRangesAndContext() {
		def repo = getRepository()
		assert repo.getPassageForUrn(urn("1.1")) == repo.getFirstNode(EDITION)
		assert parse(repo.getPassageForUrn(urn("2"))).'**'.findAll { it.name() == "l" }.size() == 10
		// A range across books comes back as one document with both books' divs.
		assert parse(repo.getPassageForUrn(urn("1.12-2.1"))).text.body.div*.@n*.text() == ["1", "2"]
		// The context runs across the book's edge, all inside the ancestors of the requested node.
		assert parse(repo.getPassageForUrn(urn("2.2"), 2)).text.body.div.l*.@n*.text() == ["12", "1", "2", "3", "4"]
		// A context of 0 answers code 4.
		assert repo.getPassageForUrn(urn("2.2"), 0).contains("<code>4</code>")
		assert parse(repo.getPassageForUrn(urn("1.1"), 1)).text.body.div.l*.@n*.text() == ["1", "2"]
		def other = booksRepository()
		assert parse(other.getPassageForUrn(books("1.1"))).text.body.div.l*.@n*.text() == ["1.1"]
		// Context 1 around 1.1 follows sequence order, so it adds 1.10 and, with nothing before
		// 1.1, no line before it.
		assert parse(other.getPassageForUrn(books("1.1"), 1)).text.body.div.l*.@n*.text() == ["1.1", "1.10"]
		// Line 2.2 opens and closes its own lg inside book 2.
		def whole = parse(other.getCitableDocument(BOOKS))
		assert whole.text.body.div*.@n*.text() == ["1", "2", "20"]
		assert whole.text.body.div[1].lg.l*.@n*.text() == ["2.2"]
		// At the first line, the context lists only the two lines after it.
		assert repo.contextInfoForUrn(urn("1.1"), 2) == "<context>" + urns("1.2", "1.3").collect { "<urn>${it}</urn>" }.join() + "</context>"
		// The requested line is left out, and the two lines before 2.2 reach back into book 1.
		assert repo.contextInfoForUrn(urn("2.2"), 2) == "<context>" + urns("1.12", "2.1", "2.3", "2.4").collect { "<urn>${it}</urn>" }.join() + "</context>"
	}

	@Test
	void topologyOfPointsAndRanges() {
		def repo = getRepository()
		assert repo.urnTopology(urn("1.2"), urn("1.2")) == Topology.EQUALS
		assert repo.urnTopology(urn("1.2"), urn("1.5")) == Topology.PRECEDES
		assert repo.urnTopology(urn("2.1"), urn("1.5")) == Topology.FOLLOWS
		assert repo.urnTopology(urn("1.4"), urn("1.2-1.6")) == Topology.IS_CONTAINED_BY
		assert repo.urnTopology(urn("1.2-1.6"), urn("1.7")) == Topology.PRECEDES
		assert repo.urnTopology(urn("1.2-1.6"), urn("1.6")) == Topology.CONTAINS
		assert repo.urnTopology(urn("1.2-1.6"), urn("1.5-2.1")) == Topology.PRECEDES_AND_OVERLAPS
		assert repo.urnTopology(urn("1.5-2.1"), urn("1.2-1.6")) == Topology.OVERLAPS_AND_FOLLOWS
		// A range inside another range is contained by it.
		assert repo.urnTopology(urn("1.3-1.4"), urn("1.2-1.6")) == Topology.IS_CONTAINED_BY
		assert repo.urnTopology(urn("1.2-1.6"), urn("1.2-1.6")) == Topology.EQUALS
		// A reference that is not stored gives null rather than a Topology.
		assert repo.urnTopology(urn("1.2"), urn("3.1")) == null
		// An endpoint that is not stored gives no topology.
		assert repo.urnTopology(urn("0.1-1.6"), urn("1.2-1.6")) == null
		assert repo.urnTopology(urn("1.2-1.6"), urn("1.2-3.1")) == null
		assert repo.urnTopology(urn("0.1-1.6"), urn("1.7")) == null
		assert repo.urnTopology(urn("1.2"), urn("1.1-3.1")) == null
	}
}
