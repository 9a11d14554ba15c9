/*
 * Checks that GnodeSerializer writes a parsed node as indented XML with single-quoted attributes,
 * drops the default namespace, and writes names as {uri}local when passed false. A null node gives
 * null.
 */
package edu.harvard.chs.cts3

import groovy.xml.XmlParser
import org.junit.Test

class GnodeSerializerTest {

	@Test
	void nodeIsWrittenWithItsChildrenAndTexts() {
		def node = new XmlParser().parseText('<a xmlns="urn:x" xml:lang="grc"><b n="1">first</b><c><d>second</d></c></a>')
		def serializer = new GnodeSerializer()
		assert serializer.serializeNode(node) == "<a xml:lang='grc'>\n  <b n='1'>first</b>\n  <c>\n    <d>second</d>\n  </c>\n</a>"
		def qualified = serializer.serializeNode(node, false)
		assert qualified.startsWith("<{urn:x}a {http://www.w3.org/XML/1998/namespace}lang='grc'>")
		assert qualified.contains("<{urn:x}d>second</{urn:x}d>")
		assert serializer.serializeNode(null) == null
	}
}
