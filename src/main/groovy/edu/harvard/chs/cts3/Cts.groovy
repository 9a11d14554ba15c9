/*
 * Builds complete CTS reply documents as XML strings for GetCapabilities, GetFirstRef,
 * GetCitableText, GetValidReff, GetPrevNextUrn, GetPassage and GetPassagePlus. Each reply combines
 * labels and metadata from the TextInventory with text and references from the CtsRepository. Most
 * handlers first check the URN with repository.urnAccessible and return the errorMsg document on
 * failure, using code 3 for an unusable URN and 4 for a bad parameter. The replyHeader closure
 * writes the root start tag and the request block, and each handler then appends its reply body
 * and closes the root. Library version and date appear in every header and error.
 */
package edu.harvard.chs.cts3

import groovy.xml.Namespace

class Cts {

  /**
   * The constructor creates its own LibraryInfo, which supplies the version and date text written
   * into every reply and error.
   */
  Cts(TextInventory inv, CtsRepository repos) {
	inventory = inv
	repository = repos
	libraryInfo = new LibraryInfo()
  }
  

  TextInventory inventory
  CtsRepository repository
  /**
   * When set to a non-empty value, this is written as an inv element in reply headers and in
   * GetCapabilities; the empty default is false under Groovy truth, so no element is added.
   */
  String tiName = ""
  final Namespace ti = new Namespace("http://chs.harvard.edu/xmlns/cts3/ti")

  LibraryInfo libraryInfo
  /**
   * When true, validCombo and the GetPassagePlus handlers print diagnostics to standard error.
   */
  boolean debug = false

  /**
   * Produces a standalone CTSError document rather than a partial reply; the message is escaped
   * with xmlText, but the code is inserted as given.
   */
  def errorMsg = { msg, code -> """<cts:CTSError  
              xmlns:cts="http://chs.harvard.edu/xmlns/cts3" 
	      xmlns="http://chs.harvard.edu/xmlns/cts3">
              <message>${xmlText(msg)}</message>
             <code>${code}</code>
             <libraryVersion>${libraryInfo.getLibraryVersion()}</libraryVersion>
             <libraryDate>${libraryInfo.getLibraryDate()}</libraryDate>
</cts:CTSError> """
  }

  /**
   * Returns the root start tag plus a closed request element, leaving the root open for the caller
   * to add the reply and the end tag. The other fragment is inserted without escaping, so callers
   * must pass well-formed XML such as a level or requestContext element. Groupname, title and
   * label elements are added only when the inventory lookup returns a truthy value.
   */
  def replyHeader = { reqName, urn, other ->
	def params = ""
	if (other) {params = other}

  if (this.tiName) { params = params + "<inv>${this.tiName}</inv>" }

	def labelInfo = ""

	def gn = inventory.groupNameForUrn(urn)
	if (gn) { labelInfo = "<groupname>${gn}</groupname>"}

	def wkTitle = inventory.workTitleForUrn(urn)
	if (wkTitle) { labelInfo = labelInfo + "<title>${wkTitle}</title>"}

	def versLabel = inventory.versionLabelForUrn(urn)
	if (versLabel ) { labelInfo = labelInfo + "<label>${versLabel}</label>"}

	// Some requests (GetFirstUrn) are for work-level URNs, 
	// so no passage component
	def psgRef = new CtsUrn(urn).getPassageComponent()
	def psg = null
	if (psgRef == null) {
	  // A work-level URN has no passage component, so no psg element is written.
	  psg = ""
	} else {
      	  psg = "<psg>${xmlText(psgRef)}</psg>"
  	}

	def truncatedUrn = new CtsUrn(urn).getUrnWithoutPassage()
	def workUrn = null
	if (truncatedUrn == null) {
	  // With no work URN available, the workUrn element is left out instead of being written
	  // empty.
	  workUrn = ""
	} else {
	  workUrn = "<workUrn>${xmlText(truncatedUrn)}</workUrn>"
	}

	"""<cts:${reqName}
            xmlns:cts="http://chs.harvard.edu/xmlns/cts3"
            xmlns="http://chs.harvard.edu/xmlns/cts3">

	    <request>
	    <requestName>${reqName}</requestName>
	    <requestUrn>${xmlText(urn.toString())}</requestUrn>
            ${psg}
            ${workUrn}
            ${params}
            ${labelInfo}
            <versionInfo>Built with the cts3 library, version ${libraryInfo.getLibraryVersion()}, packaged on ${libraryInfo.getLibraryDate()}</versionInfo>
	    </request>
"""
	   }

  /** Builds a reply header with no additional request parameters.
   */
  private String replyHeader(String reqName, String urn) {
	// Calls with three arguments go to the replyHeader closure property, because no three-argument
	// method exists.
	return replyHeader(reqName, urn, "")
  }

  /** Escapes a value for use as XML character data or attribute content.
   */
  private String xmlText(def value) {
	// Ampersand must be replaced first; otherwise the entities added for the other characters
	// would be escaped again, turning "<" into "&amp;lt;" instead of "&lt;".
	return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;")
  }


  /** Reply to a request for the first passage reference
   * in the passageNode's subdocument.
   * @param urnString Requested URN for document.
   * @returns Response in CTS XML format.
   */ 
   String replyToGetFirstRef(String urnString) {
	def urn = new CtsUrn(urnString)
   	return replyToGetFirstRef(urn)
  }

  /** Reply to a request for the first reference
   * in the passageNode's subdocument.
   * @param urn Requested URN for document.
   * @returns Response in CTS XML format.
   */ 
  String replyToGetFirstRef(CtsUrn urn) { 
	// The header is built inline instead of through replyHeader, so no label, psg or inv elements
	// appear in this reply.
	if (repository.urnAccessible(urn)){ 
	  def buff = new StringBuffer()
	  buff.append("<cts:GetFirstRef ")
	  buff.append('''xmlns:cts="http://chs.harvard.edu/xmlns/cts3"
            xmlns="http://chs.harvard.edu/xmlns/cts3">''')
	  buff.append("""<request>
	     <requestName>GetFirstRef</requestName>
             <urn>${xmlText(urn)}</urn>
""")
          buff.append("<versionInfo>Built with the cts3 library, version ${libraryInfo.getLibraryVersion()}, packaged on ${libraryInfo.getLibraryDate()}</versionInfo>")
          // The returned ref is the work URN, a colon, then the repository's first reference; for
          // a work URN ending in "tlg001" and a first reference "1.1", the ref reads
          // "...tlg001:1.1".
          buff.append("</request><reply><ref>${xmlText(urn.getUrnWithoutPassage())}:" )
	  buff.append(repository.getFirstRef(urn))
	  buff.append("</ref></reply></cts:GetFirstRef>")
	  return buff.toString()
 	} else {
	  return errorMsg("Invalid URN reference ${urn}", 3)
	}
  }


  /** Reply to a GetCapabilities request.
   */
  String replyToGetCapabilities() {
	def buff = new StringBuffer()
	buff.append("<cts:GetCapabilities ")
	buff.append('''xmlns:cts="http://chs.harvard.edu/xmlns/cts3"
            xmlns="http://chs.harvard.edu/xmlns/cts3">''')
	buff.append("<request>\n\t     <requestName>GetCapabilities</requestName>")
        buff.append("<versionInfo>Built with the cts3 library, version ${libraryInfo.getLibraryVersion()}, packaged on ${libraryInfo.getLibraryDate()}</versionInfo>")
	// Only a non-empty tiName adds the inv element, as in replyHeader.
	if (tiName) {
  	  buff.append("<inv>${tiName}</inv>")
	}
	buff.append("</request><reply>")
	// The whole inventory text forms the reply body, so this request needs no URN and never
	// returns an error.
	buff.append(inventory.getInventoryText(true))
	buff.append("</reply></cts:GetCapabilities>")
	return buff.toString()
  }


  /** Reply to a GetCitableText request.
   */
  String replyToGetCitableText(CtsUrn urn) {
	if (repository.urnAccessible(urn)) {
		def buff = new StringBuffer(replyHeader("GetCitableText", urn.toString()))
		buff.append("<reply>")
		buff.append(repository.getCitableDocument(urn))
	    	buff.append("</reply></cts:GetCitableText>")
		return buff.toString()
	} else {
	   return errorMsg("Invalid URN reference: ${urn}", 3)
	}
  }

  /** Reply to a GetValidReff request.
   */
  String replyToGetValidReff(CtsUrn urn) {
	// This form passes no level, so the header carries no level or minimumLeaf elements and the
	// repository chooses the depth.
	if (repository.urnAccessible(urn)) {
		def buff = new StringBuffer()
		buff.append(replyHeader("GetValidReff", urn.toString()))
		buff.append("<reply>")
		buff.append(repository.getReff(urn))
		buff.append("</reply>")
		buff.append("</cts:GetValidReff>")
		return buff.toString()
	} else {
	   return errorMsg("Invalid URN reference: ${urn}", 3)
	}
  }

  /** Reply to a GetValidReff request.
   * @param urnStr Work or passage URN to be analyzed.
   * @param level Depth (by node in citation hierarchy) of desired list of PassageReferences.
   * @returns List of passage references in the requested 
   * format.
   */
  String replyToGetValidReff(String urnStr, int level) {
	def urn = new CtsUrn(urnStr)
	return replyToGetValidReff(urn, level)
  }

  /** Reply to a GetValidReff request.
   * @param urn Work or passage URN to be analyzed.
   * @param level Depth (by node in citation hierarchy) of desired list of PassageReferences.
   * @returns List of passage references in the requested 
   * format.
   */
  String replyToGetValidReff(CtsUrn urn, int level) {

	// Levels start at 1; zero or negative values are rejected before any repository access.
	if (level < 1) {
	   return errorMsg("Invalid value for level parameter: ${level}:  must be > 0", 4)
	}

	// The header reports the requested level and the inventory's shallowest leaf depth for the
	// URN.
	def otherHeader = """<level>${level}</level>
<minimumLeaf>${inventory.getShallowestLeaf(urn)}</minimumLeaf>
"""

	def buff = new StringBuffer(replyHeader("GetValidReff", urn.toString(), otherHeader))
	buff.append("<reply>")

	// If the passage component of the URN is null, the level
	// parameter is applied to the whole work, as described in the CTS API.

	if (urn.getPassageComponent() == null) {
	  // For a work-level URN the level may not exceed the shallowest leaf depth; with a shallowest
	  // leaf of 2, level 3 is rejected. This path skips the urnAccessible check.
	  if (level > inventory.getShallowestLeaf(urn)) {
	    return errorMsg("With null passage reference, invalid value for level parameter: ${level} with urn ${urn}", 4)
	  }
 
		buff.append(repository.getReff(urn, level))
		buff.append("</reply>")
		buff.append("</cts:GetValidReff>")		
		return buff.toString()
	}

	if (repository.urnAccessible(urn)) {
	  // We will make separate checks for the begin and end if this is a range
	  if (urn.isRange()) {

   	       // A range is checked at both ends: each end's reference is joined back onto the work
   	       // URN, so "1.1-1.10" yields separate URNs ending ":1.1" and ":1.10", and both must pass
   	       // validCombo.
   	       def workUrn = urn.getUrnWithoutPassage()
	       def beginUrn = new CtsUrn("${workUrn}:" + urn.getRangeBegin())
	       def endUrn = new CtsUrn("${workUrn}:" + urn.getRangeEnd())
		// Need full urn for depth check on the range.
	       if ( validCombo(beginUrn, level) && validCombo(endUrn, level) ) {
	        buff.append(repository.getReff(urn, level))
		buff.append("</reply>")
		buff.append("</cts:GetValidReff>")
		return buff.toString()
	       } else {
		   return errorMsg("Invalid combination of parameters: 1. Invalid value for level parameter: ${level} with urn ${urn}", 4)
	       }

	  } else {
	    if ( validCombo(urn, level) ) {

	        buff.append(repository.getReff(urn, level))
		buff.append("</reply>")
		buff.append("</cts:GetValidReff>")
		return buff.toString()
		
	    } else {
		 return errorMsg("Invalid combination of parameters: 2. Invalid value for level parameter: ${level} with urn ${urn}", 4)
	    }
	  }
	} else {
	   return errorMsg("Invalid URN reference: ${urn} not accessible", 3)
	}
  }	


  /**
   * Accepts a level only if it lies between the node's own passage level and the repository's leaf
   * depth, inclusive. With a passage level of 2 and a leaf depth of 3, levels 2 and 3 pass, while
   * 1 and 4 fail.
   */
  private boolean validCombo(CtsUrn nodeUrn, int level) {
	  def leafDepth = repository.getLeafNodeDepth(nodeUrn)
	  if (debug) System.err.println "VALID COMBO? Cf. depth " + leafDepth + " to requeste level ${level}"
	   if (level > leafDepth) {
	     return false
	   }
           if (level < nodeUrn.getPassageLevel()) {
	     return false
	   }

	   return true
  }


  /** Reply to a GetPrevNextUrn request.
   */
  String replyToGetPrevNextUrn(CtsUrn urn) {
	// A count of -1 or 0 is treated as an invalid URN; any other count produces the reply.
	def count = repository.countContainedNodes(urn)

	switch(count) {
	  case -1:
	  case 0:
	    return errorMsg("Invalid URN reference: ${urn}", 3)
	  default:
 	    def buff = new StringBuffer(replyHeader("GetPrevNextUrn", urn.toString()))
	    buff.append("<reply>")
	    buff.append(repository.getPrevNextReff(urn))
	    buff.append("</reply></cts:GetPrevNextUrn>")
	    return buff.toString()
	}
  }

  /** Reply to a GetPassage request.
   */
  String replyToGetPassage(CtsUrn urn, int context) {

	// Zero context is allowed and only negative values are rejected; the message shows the URN,
	// not the context value.
	if (context < 0) {
		return errorMsg("Invalid value for context parameter: ${urn}", 4)						 
	}

	if (repository.urnAccessible(urn)) {
	   def buff = new StringBuffer(replyHeader("GetPassage", urn.toString(), "<requestContext>${context}</requestContext>"))
	   // The reply element carries the inventory's language for the URN and the repository's
	   // namespace declarations, so prefixes in the passage markup resolve inside the reply.
	   buff.append("<cts:reply xml:lang=\'")
	   buff.append(inventory.langForUrn(urn) + "\' ")
 	   buff.append(repository.getNsDeclarations())
	   buff.append(">")			
	   buff.append(repository.getPassageForUrn(urn, context))
	   buff.append("</cts:reply>")
    	   buff.append("</cts:GetPassage>")
	   return buff.toString()
 	} else {
	   return errorMsg("Invalid URN reference: ${urn}", 3)
	}
  }
  /** Reply to a GetPassage request.
   */
   String replyToGetPassage(CtsUrn urn) {
	// Same as the context form but without a requestContext element, and it fetches the passage
	// with the repository's default context.
	if (repository.urnAccessible(urn)) {
		def buff = new StringBuffer(replyHeader("GetPassage", urn.toString()))
		buff.append("<cts:reply xml:lang=\'")
		buff.append(inventory.langForUrn(urn) + "\' ")
		buff.append(repository.getNsDeclarations())
		buff.append(">")
		buff.append(repository.getPassageForUrn(urn))
		buff.append("</cts:reply>")
		buff.append("</cts:GetPassage>")
		return buff.toString()

	} else {
	   return errorMsg("Invalid URN reference: ${urn}", 3)
	}
  }

  /**
   * Wraps the passage in its own passage element, which repeats the namespace declarations, and
   * then appends the previous and next references within the same reply.
   */
  String replyToGetPassagePlus(CtsUrn urn) {

 	if (repository.urnAccessible(urn)) {
		def buff = new StringBuffer(replyHeader("GetPassagePlus", urn.toString()))
		if (debug) System.err.println("NS DECLS =  ${repository.getNsDeclarations()}")
		buff.append("<cts:reply xml:lang=\'")
		buff.append(inventory.langForUrn(urn) + "\' ")
		buff.append(repository.getNsDeclarations())
		buff.append(">")
		if (debug) System.err.println("WITH NS DECLS, replyBuff is ${buff.toString()}")
		buff.append("<passage" )
		buff.append(repository.getNsDeclarations())
		buff.append(">")
		buff.append(repository.getPassageForUrn(urn))
		buff.append("</passage>")
		buff.append(repository.getPrevNextReff(urn))
		buff.append("</cts:reply></cts:GetPassagePlus>")
		if (debug) System.err.println("AND RETURING COMPLETE BUFF ${buff.toString()}") 
		return buff.toString()
	} else {
		return errorMsg("Invalid URN reference: ${urn}", 3)
	}
  }

  /**
   * Like the form without context, but the repository's context information goes between the
   * passage and the previous and next references.
   */
  String replyToGetPassagePlus(CtsUrn urn, int context) {
	if (context < 0) {
		return errorMsg("Invalid value for context parameter: ${urn}", 4)						 
	}

 	if (repository.urnAccessible(urn)) {
		def buff = new StringBuffer(replyHeader("GetPassagePlus", urn.toString(),"<requestContext>${context}</requestContext>"))
	    	buff.append("<cts:reply xml:lang=\'")
		buff.append(inventory.langForUrn(urn) + "\' ")
		buff.append(repository.getNsDeclarations())
		if (debug) System.err.println("Repository shows these NsDecls ${repository.getNsDeclarations()}")
		buff.append(">")

		buff.append("<passage" ) 
		buff.append(repository.getNsDeclarations())
		buff.append(">")
		buff.append(repository.getPassageForUrn(urn, context))
		buff.append("</passage>")

		buff.append(repository.contextInfoForUrn(urn, context))
		buff.append(repository.getPrevNextReff(urn))
		buff.append("</cts:reply></cts:GetPassagePlus>")
		return buff.toString()

	} else {
		return errorMsg("Invalid URN reference: ${urn}", 3)
	}
  }

}
