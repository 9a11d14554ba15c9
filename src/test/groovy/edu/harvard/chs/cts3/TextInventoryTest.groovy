/*
 * Checks TextInventory lookups against example/sample-inventory.xml, where work tlg001 has an
 * online edition and a translation that is not online. Small inventories built inline with
 * inventoryOf cover topology options and leaf depths.
 */
package edu.harvard.chs.cts3

import org.junit.Test

import static edu.harvard.chs.cts3.SampleData.*

class TextInventoryTest {

	static final String WORK = "urn:cts:greekLit:tlg0012.tlg001"

	@Test
	void versionsAreFoundAsEditionOrTranslation() {
		assert inventory.workNodeForUrn(WORK).contains("<title xml:lang='eng'>Iliad</title>")
		assert inventory.workGNodeForUrn(EDITION).name().localPart == "edition"
		// A work that is not in the inventory gives null.
		assert inventory.workGNodeForUrn("urn:cts:greekLit:tlg0012.tlg002") == null
		assert inventory.isEdition(EDITION) && !inventory.isTranslation(EDITION)
		assert inventory.isTranslation(TRANSLATION) && !inventory.isEdition(TRANSLATION)
		assert !inventory.isEdition("urn:cts:greekLit:tlg0012.tlg001.missing")
	}

	@Test
	void onlineTextsGiveDocnameUrnAndNamespaces() {
		// A work URN counts as online through its online edition.
		assert inventory.isOnline(EDITION) && inventory.isOnline(WORK)
		assert !inventory.isOnline(TRANSLATION)
		assert inventory.onlineNodeForUrn(EDITION).startsWith("<online docname='sample-edition.xml'>")
		assert inventory.docnameForOnline(WORK) == "sample-edition.xml"
		// Both the work and the edition resolve to the edition's URN followed by a colon with no
		// passage.
		assert inventory.onlineUrnForUrn(WORK) == EDITION + ":"
		assert inventory.onlineUrnForUrn(EDITION) == EDITION + ":"
		assert inventory.nsMapForUrn(EDITION) == [tei: "http://www.tei-c.org/ns/1.0"]
		// The translation, which is not online, gives an empty namespace map.
		assert inventory.nsMapForUrn(TRANSLATION) == [:]
	}

	@Test
	void labelsAndLanguageFollowTheHierarchy() {
		assert inventory.groupNameForUrn(EDITION) == "Homer"
		assert inventory.groupNameForUrn("urn:cts:greekLit:tlg0012") == "Homer"
		assert inventory.workTitleForUrn(EDITION) == "Iliad"
		// A text group URN names no work, so it has no title, and a work URN names no version, so
		// it has no version label.
		assert inventory.workTitleForUrn("urn:cts:greekLit:tlg0012") == null
		assert inventory.versionLabelForUrn(TRANSLATION) == "Sample English translation, not online"
		assert inventory.versionLabelForUrn(WORK) == null
		// The language ignores the passage part of the URN.
		assert inventory.langForUrn(EDITION + ":1.1") == "grc"
		assert inventory.langForUrn(TRANSLATION) == "eng"
	}

	@Test
	void optionsTellTopologySupport() {
		assert inventory.getOptions().contains("<topology supported='yes'></topology>")
		assert inventory.topologySupported()
		assert inventory.tsVersion == "3.0"
		// topology supported="no" reads as not supported.
		assert !inventoryOf('<TextInventory xmlns="http://chs.harvard.edu/xmlns/cts3/ti"><options><topology supported="no"/></options></TextInventory>').topologySupported()
	}

	@Test
	void leafDepthsComeFromTheCitationScheme() {
		// The preface is a leaf at depth 1, and the line under book and poem is a leaf at depth 3,
		// so the shallowest leaf is 1 and the deepest is 3, and a work URN resolves through its
		// edition.
		def inv = inventoryOf('''<TextInventory xmlns="http://chs.harvard.edu/xmlns/cts3/ti">
			<textgroup projid="ns:g"><work projid="ns:w"><edition projid="ns:e"><online docname="e.xml"><citationMapping>
				<citation label="preface"/>
				<citation label="book"><citation label="poem"><citation label="line"/></citation></citation>
			</citationMapping></online></edition></work></textgroup></TextInventory>''')
		assert inv.getShallowestLeaf("urn:cts:ns:g.w.e") == 1
		assert inv.getDeepestLeaf("urn:cts:ns:g.w") == 3
		assert inventory.getShallowestLeaf(EDITION) == 2 && inventory.getDeepestLeaf(EDITION) == 2
		// A work or exemplar that the inventory lacks gives -1.
		assert inv.getDeepestLeaf("urn:cts:ns:g.x") == -1
		assert inv.getShallowestLeaf("urn:cts:ns:g.w.e.x1") == -1
	}
}
