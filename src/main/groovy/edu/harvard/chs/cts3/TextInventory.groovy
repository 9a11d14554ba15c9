/*
 * Parses a CTS text inventory XML document once, when the object is built, and then answers
 * lookups against it. The constructor keeps a namespace-aware Node tree for queries and a
 * separately printed string for returning the whole inventory. Most URN queries walk the same
 * path: a textgroup child of the root matched by projid, then a work child by projid, then a
 * version child (edition or translation) by projid. Online lookups go one step further and take
 * the first descendant named "online" in depth-first order; its attributes, parent and
 * namespaceMapping children feed the docname, namespace-map, online-URN and citation-model
 * methods. String overloads build a CtsUrn and delegate, and no query method changes the parsed
 * tree.
 */
package edu.harvard.chs.cts3

import groovy.xml.Namespace
import groovy.xml.XmlParser

/**
* Class to hold and parse TextInventory response.
*/
class TextInventory {

	/**
	 * When true, onlineGNodeForUrn prints the version node it found to stderr and
	 * citationModelForUrn prints the group node to stdout.
	 */
	boolean debug = false
	/**
	 * Only the File and URL constructors use this; field initializers run before the constructor
	 * body, so it is already set when they read it.
	 */
	String charEncoding = "UTF-8"

	/**
	* Raw XML text of textinventory.
	*/
	 final String tiString


	/**
	* Parsed XML of textinventory.
	*/
	final Node parsedTI


	/**
	* Namespace for CTS inventory.
	*/
	final Namespace ti = new Namespace("http://chs.harvard.edu/xmlns/cts3/ti")

	/**
	 * Turns found nodes into the String results of getOptions, workNodeForUrn and
	 * onlineNodeForUrn.
	 */
	private final GnodeSerializer serializer = new GnodeSerializer()

	/**
	* Constructor from input reader.
	* @param invIsr Reader for TextInventory XML.
	*/
	public TextInventory (InputStreamReader invIsr ) {
		// Reads the whole reader into memory because the same text is parsed twice below.
		def txtInput = invIsr.getText()
		// The default XmlParser is namespace-aware, so element names are QNames; that is why
		// lookups use ti.textgroup and compare name().getLocalPart().
		parsedTI = noExternalEntities(new XmlParser()).parseText(txtInput)

		// Get namespace-unaware string:
		def fakeNs = noExternalEntities(new XmlParser(false, false)).parseText(txtInput)
		// The text was just parsed a second time with namespace awareness off, so element names
		// are kept as written, prefixes included; printing that tree gives the string returned by
		// getInventoryText.
		def sw = new StringWriter()
		def xnp = new XmlNodePrinter(new PrintWriter(sw))
		// XmlNodePrinter writes an indented re-serialization, so tiString is not byte-for-byte the
		// input text.
		xnp.print(fakeNs)
		tiString = sw.toString()

	}

	/**
	* Constructor from local file.
	* @param invFile File for TextInventory XML.
	*/
	public TextInventory (File invFile) {
		// Same double parse as the Reader constructor, with the file decoded using charEncoding.
		def txtInput = invFile.getText(charEncoding)
		parsedTI = noExternalEntities(new XmlParser()).parseText(txtInput)

		// Get namespace-unaware string:
		def fakeNs = noExternalEntities(new XmlParser(false, false)).parseText(txtInput)
		def sw = new StringWriter()
		def xnp = new XmlNodePrinter(new PrintWriter(sw))
		xnp.print(fakeNs)
		tiString = sw.toString()
	}

	/**
	 * Fetches the whole resource with charEncoding, then follows the same double parse as the
	 * other constructors.
	 */
	public TextInventory (URL invUrl) {
		def urlText = invUrl.getText(charEncoding)
		parsedTI = noExternalEntities(new XmlParser()).parseText(urlText)

		// Get namespace-unaware string:
		def fakeNs = noExternalEntities(new XmlParser(false, false)).parseText(urlText)
		def sw = new StringWriter()
		def xnp = new XmlNodePrinter(new PrintWriter(sw))
		xnp.print(fakeNs)
		tiString = sw.toString()
	}

	/**
	* Turn off resolution of external entities on a parser.
	* @param parser Parser to configure.
	* @return The same parser.
	*/
	private static XmlParser noExternalEntities(XmlParser parser) {
		// Both parses go through this, so neither resolves external general or parameter entities;
		// it returns the parser so it can wrap construction inline.
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false)
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
		return parser
	}


	/**
	* Get complete TextInventory as XML string.
	* @return Complete TextInventory XML as String.
	*/
	public String getInventoryText() {
		return tiString
	}

	/**
	* Get complete TextInventory as XML string or as string form of the parsed Node.
	* @param  asXML Boolean: true to return XML String, false to return the parsed Node as String.
	* @return TextInventory as XML String or as string form of the parsed Node.
	*/
	public String getInventoryText(boolean asXML) {
		if (asXML) {
			return tiString
		} else {
			// The Node is coerced to String here by Groovy, giving the Node's toString form rather
			// than XML.
			return parsedTI
		}
	}

	public String getTsVersion(){
		// Reads the tiversion attribute of the root element; this is null when the attribute is
		// absent.
		return parsedTI.@tiversion
	}

	public String getOptions() {
		// Takes the first options child of the root in the inventory namespace; with no such
		// child, [0] yields null and that null goes to the serializer.
		def optionsNode = parsedTI[ti.options][0]
		return serializer.serializeNode(optionsNode)
	}

	/**
	* Determine whether this text service supports topological queries.
	* @return Boolean: true if topology option says it supports it, false otherwise.
	*/
	public boolean topologySupported() {
		def topoOption = parsedTI[ti.options][0][ti.topology][0]
		// Only the exact value "yes" counts; any other value or a missing attribute returns false.
		if (topoOption.@supported == "yes") {
			return true
		} else {
			return false
		}
	}

	/**
	 * Like every String overload here, it delegates when the new CtsUrn is Groovy-true and returns
	 * null otherwise.
	 */
	public String workNodeForUrn(String urnStr, boolean asXML){
		def urn = new CtsUrn(urnStr)
		if (urn) {
			return workNodeForUrn(urn, asXML)
		} else {
			return null
		}
	}

	public String workNodeForUrn(String urnStr) {
		def urn = new CtsUrn(urnStr)
		if (urn) {
			return workNodeForUrn(urn, true)
		} else {
			return null
		}
	}

	/**
	* Return containing work node from this TextInventory as XML String.
	* @param urn CtsUrn Check this URN against TextInventory.
	* @param  asXML Boolean: true to return XML String, false to return the Node as String.
	* @return A <code>String</code> from the TextInventory.
	*/

	public String workNodeForUrn(CtsUrn urn, boolean asXML = true){
		 // May be null when the URN is an exemplar or is not found; with asXML false the Node is
		 // coerced to String.
		 Node gn = workGNodeForUrn(urn)
		if (asXML) {
			return serializer.serializeNode(gn)
		} else {
			return gn
		}
	}

	/*
	* Return containing work node from this TextInventory as Node.
	* @param urnStr String containing CTS URN to check against TextInventory.
	*/
	public Node workGNodeForUrn(String urnStr) {
		def urn = new CtsUrn(urnStr)
		if (urn) {
			return workGNodeForUrn(urn)
		} else {
			return null
		}
	}

	/**
	* Return containing node from this TextInventory.
	* @return A <code>Node</code> from TextInventory, or null.
	*/
	public Node workGNodeForUrn(CtsUrn urn){

		// Exemplars are not looked up:
		Boolean registeredUrn = urn.isUrn()

		// Each branch passes registeredUrn to the getters. For a version URN, the lookup goes from
		// the root to the textgroup with projid == getTextGroup(registeredUrn), then to its work,
		// then to its version.
		switch (urn.getWorkLevel()) {
			case CtsUrn.EXEMPLAR_LEVEL:
			return null
			break

			case CtsUrn.VERSION_LEVEL:
			def groupNode = parsedTI[ti.textgroup].find {it.attribute("projid") == urn.getTextGroup(registeredUrn) }
			if (groupNode == null) {
				return null
			}
			// Iterating a Node visits its direct children, so this matches any child element whose
			// projid equals the work id, whatever the element's name.
			def wkNode = groupNode.find { it.attribute("projid") == urn.getWork(registeredUrn)}
			if ( wkNode == null) {
				return null
			}
			// Returns whichever child, edition or translation, has the matching projid, or null.
			def versionNode =  wkNode.children().find { it.attribute("projid") == urn.getVersion(registeredUrn)}
			return versionNode
			break


			case CtsUrn.WORK_LEVEL:
			def groupNode = parsedTI[ti.textgroup].find {it.attribute("projid") == urn.getTextGroup(registeredUrn) }
			if (groupNode == null) {
				return null
			}
			def wkNode = groupNode.find { it.attribute("projid") == urn.getWork(registeredUrn)}
			return wkNode
			break

			case CtsUrn.GROUP_LEVEL:
			def nodeData = parsedTI[ti.textgroup].find {it.attribute("projid") == urn.getTextGroup(registeredUrn) }
			if ( nodeData == null) {
				return null
			}
			return nodeData
			break

		}
		// Levels not named above fall through to null.
		return null
	}


	/**
	* Determine whether item identified by URN is an <code>edition</code>.
	* If the resource is a <code>translation</code> or the URN is not found,
	* returns false.
	* @param urnString  String value of CTS URN to check.
	* @return <code>true</code> if item is an <code>edition</code>, <code>false</code>
	* otherwise.
	*/
	public boolean isEdition(String urnString){
		def urn = new CtsUrn(urnString)
		if (urn) {
			return isEdition(urn)
		} else {
			return false
		}
	}

	/**
	* Determine whether item identified by URN is an <code>edition</code>.
	* If the resource is a <code>translation</code> or the URN is not found,
	* returns false.
	* @param urn  CTS URN to check.
	* @return <code>true</code> if item is an <code>edition</code>, <code>false</code>
	* otherwise.
	*/
	public boolean isEdition(CtsUrn urn) {

	// Return false unless...
	def groupNode = parsedTI[ti.textgroup].find {it.attribute("projid") == urn.getTextGroup() }
	// Unlike workGNodeForUrn, the getters here are called with no argument.
	if (groupNode == null) {
		return false
	}
	def wkNode = groupNode.find { it.attribute("projid") == urn.getWork()}
	if ( wkNode == null) {
		return false
	}
	def versionNode =  wkNode.children().find { it.attribute("projid") == urn.getVersion()}
	if (versionNode == null) {
		return false
	} else {
		// The element's local name decides the answer; a matching child with any other name falls
		// through to false.
		switch (versionNode.name().getLocalPart()) {
			case "edition":
			return true
			break

			case "translation":
			return false
			break
		}
	}
	return false
}

/**
* Determine whether resource identified by URN is a <code>translation</code>.
*/
public boolean isTranslation(String urnString){
	def urn = new CtsUrn(urnString)
	if (urn) {
		return isTranslation(urn)
	} else {
		return false
	}
}

/**
* Determine whether resource identified by URN is a <code>translation</code>.
*/
public boolean isTranslation(CtsUrn urn){
	// Return false unless...
	def groupNode = parsedTI[ti.textgroup].find {it.attribute("projid") == urn.getTextGroup() }
	if (groupNode == null) {
		return false
	}
	def wkNode = groupNode.find { it.attribute("projid") == urn.getWork()}
	if ( wkNode == null) {
		return false
	}
	def versionNode =  wkNode.children().find { it.attribute("projid") == urn.getVersion()}
	if (versionNode == null) {
		return false
	} else {
		// Mirrors isEdition with the results swapped, so an unknown element name also gives false.
		switch (versionNode.name().getLocalPart()) {
			case "edition":
			return false
			break

			case "translation":
			return true
			break
		}
	}
	return false
}

	/*
	* Find out if text identifed by CTS URN (String) is available
	* online.
	*/
	public boolean isOnline(String urnStr) {
		def urn = new CtsUrn(urnStr)
		if (urn) {
			return isOnline(urn)
		} else {
			return false
		}
	}

	/*
	* Find out if text identifed by CTS URN is available
	* online.
	*/
	public boolean isOnline(CtsUrn urn) {
		// The serialized String is converted to boolean by Groovy truth, so a null or empty result
		// gives false.
		return onlineNodeForUrn(urn)
	}

	/**
	* Find out if text id is available for internet service.  If it is,
	* return the corresponding node.
	* @param urnString  String value of a CTS URN.
	*/
	public Node onlineGNodeForUrn(String urnString){
		def urn = new CtsUrn(urnString)
		if (urn) {
			return onlineGNodeForUrn(urn)
		} else {
			return null
		}
	}

	/**
	* Find the "online" node for a work or version URN.
	* @param urn  CtsUrn to look up.
	* @return The "online" node, or null.
	*/
	public Node onlineGNodeForUrn(CtsUrn urn){

		Boolean registeredUrn = urn.isUrn()

		switch (urn.getWorkLevel()) {

			case CtsUrn.VERSION_LEVEL:
			// Get online children of the version:
			def groupNode = parsedTI[ti.textgroup].find {it.attribute("projid") == urn.getTextGroup(registeredUrn) }
			if (groupNode == null) {
				return null
			}
			def wkNode = groupNode.find { it.attribute("projid") == urn.getWork(registeredUrn)}
			if ( wkNode == null) {
				return null
			}
			// Searches the work's direct children by projid, as workGNodeForUrn does.
			def versNode = wkNode.find { it.attribute("projid") == urn.getVersion(registeredUrn)}
			if (debug) {
				System.err.println("Is versnode real? " + versNode + " (from wkNode ${wkNode})" )
			}
			// depthFirst lists the version node itself first and then its descendants in document
			// order; the first element named "online" wins.
			def onlineNode = versNode.depthFirst().find { it.name().getLocalPart() == "online" }
			return onlineNode
			break

			case CtsUrn.WORK_LEVEL:
			// Find the work, then its first "online" descendant:
			def workGroupNode = parsedTI[ti.textgroup].find {it.attribute("projid") == urn.getTextGroup(registeredUrn) }
			if (workGroupNode == null) {
				return null
			}
			def workWkNode = workGroupNode.find { it.attribute("projid") == urn.getWork(registeredUrn)}
			if (workWkNode == null) {
				return null
			}
			// At work level, the first online element in document order is taken across all of the
			// work's versions, so it belongs to the first version that has one.
			def workOnlineNode = workWkNode.depthFirst().find { it.name().getLocalPart() == "online" }
			if (workOnlineNode) {
				return workOnlineNode
			} else {
				return null
			}
			break
		}
		// Group and exemplar levels have no online node and return null.
		return null
	}

	/**
	* Find out if text id is available for internet service.  If it is,
	* return the corresponding node.
	* @param urnString  String value of a CTS URN.
	*/
	public String onlineNodeForUrn(String urnString, boolean asXML){
		def urn = new CtsUrn(urnString)
		if (urn) {
			return onlineNodeForUrn(urn, asXML)
		} else {
			return null
		}
	}

	public String onlineNodeForUrn(String urnString){
		def urn = new CtsUrn(urnString)
		if (urn) {
			return onlineNodeForUrn(urn, true)
		} else {
			return null
		}
	}

	public String onlineNodeForUrn(CtsUrn urn, boolean asXML = true ){
		// Same shape as workNodeForUrn, but it looks up the online node instead of the work node.
		Node gn = onlineGNodeForUrn(urn)
		if (asXML) {
			return serializer.serializeNode(gn)
		} else {
			return gn
		}
	}


	/**
	* Return map of namespaces for a given URN.
	* @param urn  CtsUrn to look up.
	*/
	public LinkedHashMap nsMapForUrn(CtsUrn urn){

		// For each namespaceMapping child of the online node, abbreviation maps to nsURI. A
		// repeated abbreviation overwrites the earlier entry, and the map is empty when no online
		// node is found.
		Node gn = onlineGNodeForUrn(urn)
		// A Groovy [:] literal is a LinkedHashMap, so entries keep document order.
		def nsMap = [:]
		if (gn) {
			gn[ti.namespaceMapping].each {
				nsMap.put(it.@abbreviation, it.@nsURI)
			}
		}

		return nsMap
	}


	public LinkedHashMap nsMapForUrn(String urnStr) {
		return nsMapForUrn(new CtsUrn(urnStr))
	}

	/**
	* Return docname for a given URN.
	* @param urnString  String value of a CTS URN.
	*/
	public String docnameForOnline(String urnString){
		def urn = new CtsUrn(urnString)
		if (urn) {
			return docnameForOnline(urn)
		} else {
			return null
		}
	}

	public String docnameForOnline(CtsUrn urn){
		Node gn = onlineGNodeForUrn(urn)
		// Returns the docname attribute of the online node.
		return gn.@docname
	}

	/**
	* Return online URN.
	*/
	public String onlineUrnForUrn(String urnString){
		def urn = new CtsUrn(urnString)
		if (urn) {
			return onlineUrnForUrn(urn)
		} else {
			return null
		}
	}

	public String onlineUrnForUrn(CtsUrn urn){

		Node onlineNode = onlineGNodeForUrn(urn)
		Integer urnLevel = urn.getWorkLevel()

		// The unregistered forms of the group and work ids are used. If getCtsNamespace gives ns,
		// getTextGroup(false) gives g and getWork(false) gives w, then urnBase is urn:cts:ns:g.w.
		def urnBase = "urn:cts:" + urn.getCtsNamespace() + ":" + urn.getTextGroup(false) + "." + urn.getWork(false)
		// projid values can carry the namespace prefix; it is stripped before they are appended.
		// This is a regex replaceAll, so characters in the namespace act as regex syntax.
		def replaceNS = urn.getCtsNamespace() + ":"
		// This is how many levels the online node's parent sits below the URN's own level, using
		// the level number that CtsUrn.levelForLabel gives for the parent's element name.
		Integer levelsToAdd = CtsUrn.levelForLabel(onlineNode.parent().name().getLocalPart()) - urnLevel

		switch (urnLevel) {
			case CtsUrn.WORK_LEVEL:
			switch (levelsToAdd) {
				case 0:
				return urnBase + ":"

			case 1:
				def additions = onlineNode.parent().@projid
				// One extra level: the parent's projid is appended. With ns:v1 as the parent
				// projid and the example base above, the result is urn:cts:ns:g.w.v1:.
				return urnBase + "." + additions.replaceAll(replaceNS, "") + ":"

			case 2:
				// Two extra levels: the parent's projid comes first, then the grandparent's,
				// joined by a dot before the prefix is stripped.
				def additions = onlineNode.parent().@projid + "." + onlineNode.parent().parent().@projid
				return urnBase + "." + additions.replaceAll(replaceNS, "") + ":"
			}
			break

			case CtsUrn.VERSION_LEVEL:
			switch (levelsToAdd) {
				case 0:
				// The online node sits directly under the version, so the URN's own version id
				// completes the result.
				return urnBase + "." + urn.getVersion(false) + ":"

			case 1:
				def additions = onlineNode.parent().@projid
				// The parent's stripped projid is added after the version as a further
				// colon-separated part.
				return urnBase + "." + urn.getVersion(false) + ":" + additions.replaceAll(replaceNS, "") + ":"
			}
			break

			case CtsUrn.EXEMPLAR_LEVEL:
			return "mm. Not doing exemplars yet..."
			break
		}
		return "mm. Not doing exemplars yet..."
	}


	/**
	* Create a citation model object for a string value of a URN.
	* @param urnString  String value of a URN.
	* @return Object that models organization of text's citations.
	*/
	public CitationModel citationModelForUrn(String urnString) {
		def urn = new CtsUrn(urnString)
		if (urn) {
			return citationModelForUrn(urn)
		} else {
			return null
		}
	}

	/**
	* Create a citation model object for a URN.
	* @param urn:  CtsURN.
	* @return Object that models organization of text's citations.
	*/
	public CitationModel citationModelForUrn(CtsUrn urn){

		// Follows the same group, work and version walk as onlineGNodeForUrn, but wraps the online
		// node it finds in a CitationModel.
		Boolean registeredUrn = urn.isUrn()
		def workLevel =urn.getWorkLevel()

		switch (workLevel) {

			case CtsUrn.EXEMPLAR_LEVEL:

			return null
			break


			case CtsUrn.VERSION_LEVEL:
			def groupNode = parsedTI[ti.textgroup].find {it.attribute("projid") == urn.getTextGroup(registeredUrn) }
			if (debug) {
				println("TI, Cm for Urn: groupNode for ${urn} = ${groupNode}")
			}

			if (groupNode == null) {return null	}
			def wkNode = groupNode.find { it.attribute("projid") == urn.getWork(registeredUrn)}
			if ( wkNode == null) { return null }
			def versNode = wkNode.find { it.attribute("projid") == urn.getVersion(registeredUrn)}
			if (versNode) {
				// The model is built from the first online element at or below the version node.
				def onlineNode = versNode.depthFirst().find { it.name().getLocalPart() == "online" }
				return new CitationModel(onlineNode)

			} else {
				// A missing version is reported on stderr as well as returning null; a missing
				// group returns null silently.
				System.err.println "TextInventory:citationModelForUrn:  unable to find version node for ${urn}"
				return null
			}
			break


			case CtsUrn.WORK_LEVEL:
			def workGroupNode = parsedTI[ti.textgroup].find {it.attribute("projid") == urn.getTextGroup(registeredUrn) }
			if (workGroupNode == null) {	return null}
			def workWkNode = workGroupNode.find { it.attribute("projid") == urn.getWork(registeredUrn)}
			if (workWkNode == null) {
				System.err.println "TextInventory:citationModelForUrn:  unable to find work node for ${urn}"
				return null }
			// At work level, the model comes from the first online element among all of the work's
			// versions.
			def workOnlineNode = workWkNode.depthFirst().find { it.name().getLocalPart() == "online" }
			return new CitationModel(workOnlineNode)
			break
		}

		return null
	}

	/**
	* Get language for corresponding URN.
	* @param urnString  String value of CTS URN to query.
	* @return Value of xml:lang  for work, edition or translation identified by URN.
	*/
	public String langForUrn(String urnString) {
		def urn = new CtsUrn(urnString)
		if (urn) {
			return langForUrn(urn)
		} else {
			return null
		}
	}

	/**
	* Get language for corresponding URN.
	* @param urn  Instance of CtsUrn to query.
	* @return Value of xml:lang  for work, edition or translation identified by URN.
	*/
	public String langForUrn(CtsUrn urn) {
		// The xml:lang attribute lives in the fixed XML namespace, so it must be looked up by
		// QName.
		def xml = new Namespace("http://www.w3.org/XML/1998/namespace")
		Node gn = workGNodeForUrn(urn)
		// Works and translations carry their own xml:lang; an edition reads the language of its
		// parent work.
		switch (gn.name().getLocalPart()) {
			case "work" :
			case "translation":
			return gn.attribute(xml.lang)
			break

			case "edition":
			return gn.parent().attribute(xml.lang)
			break
		}
		return "Hmm."


	}

	String versionLabelForUrn(String urnStr) {
		def urn = new CtsUrn(urnStr)
		if (urn) {
			return versionLabelForUrn(urn)
		} else {
			return null
		}
	}

	/**
	* Get label for corresponding URN, if it is a version URN.
	* Otherwise, return null.
	*/
	String versionLabelForUrn(CtsUrn urn){
		// Label text is read only for version nodes (edition or translation); textgroup and work
		// nodes give null.
		Node gn = workGNodeForUrn(urn)
		switch (gn.name().getLocalPart()) {

			case "textgroup" :
			case "work":
				return null
				break

				case "translation":
				case "edition":
				// Takes the text of the first label child of the version node.
				return gn.label[0].text()
				break

			}
			return ""
		}


	String workTitleForUrn(String urnStr) {
		def urn = new CtsUrn(urnStr)
		if (urn) {
			return workTitleForUrn(urn)
		} else {
			return null
		}
	}


	/**
	* Get title of work for corresponding URN.
	* @param urn  Instance of CtsUrn to query.
	* @return Work title, or null for a text group.
	*/
	String workTitleForUrn(CtsUrn urn){
		Node gn = workGNodeForUrn(urn)
		// Editions and translations take the title of their parent work; a textgroup has no work
		// title, so it gives null.
		switch (gn.name().getLocalPart()) {
			case "textgroup" :
			return null
			break

			case "work":
			return gn.title[0].text()
			break

			case "translation":
			case "edition":
			return gn.parent().title[0].text()
		}
		return null
	}


	String groupNameForUrn(String urnStr) {
		def urn = new CtsUrn(urnStr)
		if (urn) {
			return groupNameForUrn(urn)
		} else {
			return null
		}
	}


	/**
	* Get groupname for item identified by this URN.
	* @param urn  Instance of CtsUrn to query.
	* @return Group name of the item's text group.
	*/
	String groupNameForUrn(CtsUrn urn){
		Node gn = workGNodeForUrn(urn)
		// Climbs zero, one or two parents to reach the textgroup, then reads the text of its first
		// groupname child.
		switch (gn.name().getLocalPart()) {
			case "textgroup" :
			return gn.groupname[0].text()
			break

			case "work":
			return gn.parent().groupname[0].text()
			break

			case "translation":
			case "edition":
			return gn.parent().parent().groupname[0].text()
		}
		return null
	}

	int getDeepestLeaf(String urnString) {
		def urn = new CtsUrn(urnString)
		return getDeepestLeaf(urn)
	}

	int getDeepestLeaf(CtsUrn urn) {
		// Like getShallowestLeaf, with the citation model's maximum leaf depth.
		CitationModel cm = citationModelForUrn(urn)
		if (cm) {
			return cm.maxLeafDepth()
		} else {
			return -1
		}
	}

	int getShallowestLeaf(String urnString) {
		def urn = new CtsUrn(urnString)
		return getShallowestLeaf(urn)
	}

	int getShallowestLeaf(CtsUrn urn) {
		// Returns the minimum leaf depth of the citation model, or -1 when no model is built, for
		// example for an exemplar URN or a group, work or version that is not found.
		CitationModel cm = citationModelForUrn(urn)
		if (cm) {
			return cm.minLeafDepth()
		} else {
			return -1
		}
	}


}
