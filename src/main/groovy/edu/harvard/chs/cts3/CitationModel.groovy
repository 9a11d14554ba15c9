/*
 * Models the citation scheme of an online text from the citation elements nested in the
 * citationMapping of its "online" element in a text inventory. The top citation has depth 1, each
 * nested one the depth of its parent plus 1, and a leaf is a citation with no citation inside it.
 */
package edu.harvard.chs.cts3

import groovy.xml.Namespace

class CitationModel {

	final Namespace ti = new Namespace("http://chs.harvard.edu/xmlns/cts3/ti")

	/** Depth of each leaf citation, in document order. */
	final List leafDepths = []

	/**
	* @param onlineNode The inventory's "online" element for a text.
	*/
	CitationModel(Node onlineNode) {
		onlineNode[ti.citationMapping][ti.citation].each { addLeafDepths(it, 1) }
	}

	private void addLeafDepths(Node citation, int depth) {
		def children = citation[ti.citation]
		if (children) {
			children.each { addLeafDepths(it, depth + 1) }
		} else {
			leafDepths.add(depth)
		}
	}

	int minLeafDepth() {
		return leafDepths.min()
	}

	int maxLeafDepth() {
		return leafDepths.max()
	}
}
