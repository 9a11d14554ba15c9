/*
 * Serves CTS text queries from one relational table, ref_node, over a single groovy.sql.Sql
 * connection. Each row holds a node's urn, its document-order sequence_num, its ancestorpath of
 * slash-separated element steps, its node_content and its citation_template. Most lookups match
 * urns with PostgreSQL's ~ regex operator. The pattern is built from the work part of a CtsUrn
 * plus an optional dot-led version suffix, and passages and ranges are resolved to sequence
 * numbers whose rows are then selected or counted. Text results reopen each node's ancestorpath as
 * start tags, append node_content, then close the tags in reverse. Public methods mostly come in
 * pairs: the String form parses a CtsUrn and delegates, and a few return CTSError XML or negative
 * codes instead of throwing.
 */
package edu.harvard.chs.cts3

import groovy.sql.Sql

class PostgresCtsRepository implements CtsRepository {

        /**
         * The one connection every query in the class goes through; it is opened in the
         * constructor and never replaced.
         */
        Sql sql

	/**
	 * Namespace declarations (' xmlns:p="..."') for the prefixes of the text's markup, set by the
	 * caller; Cts writes them into the reply and passage elements.
	 */
	String nsDeclarations = ""

	PostgresCtsRepository(String url, String user, String pass, String driver) {
		// Sql.newInstance loads the named JDBC driver class and connects at once, so a bad URL,
		// credentials or driver fails here, at construction.
		sql = Sql.newInstance(url,user,pass,driver)
	}

	public String getRepositoryDescription() {
		// Only the JDBC URL from the live connection's metadata is reported, not the user name.
		return "This CTS repository is implemented using a JDBC database located at ${sql.getConnection().getMetaData().getURL()}."
	}

	public boolean urnAccessible(String urnString) {
		def urn = new CtsUrn(urnString)
		// Delegates to the CtsUrn overload, which chooses between range checking and single-node
		// checking.
		if (urn) { return urnAccessible(urn) }
		return false
	}
	

	int countContainedNodes(String urnStr) {
		def urn = new CtsUrn(urnStr)
		return countContainedNodes(urn)
	}

	/**
	 * Returns -1 when the URN is not accessible; otherwise it returns a row count whose meaning
	 * depends on the URN: a whole work, a range, or a passage with its descendants.
	 */
	int countContainedNodes(CtsUrn urn) {
		if(urnAccessible(urn)) {
		    if (urn.getPassageLevel() == 0) {
		    	// With no passage, the optional dot-led group lets a work-level URN also match
		    	// urns of its versions, such as a base followed by ".someVersion".
		    	def workQueryRE = urn.getUrnWithoutPassage() + '([\\.][^:]+)?' 	
		    	// The ~ pattern is unanchored, so it matches anywhere inside a urn; element 0 of
		    	// the row is the count(*) value.
		    	def leafCount = sql.firstRow("select count(*) from ref_node where urn ~ ?", [workQueryRE]) 
		    	return leafCount[0]
		    }
		    if (urn.isRange()) {
		    	def urnBase = urn.getUrnWithoutPassage()
		    	def rBegin = urn.getRangeBegin()
		        def rEnd = urn.getRangeEnd()
		     	def beginUrn = new CtsUrn(urnBase + ":" + rBegin)
		        def endUrn = new CtsUrn(urnBase + ":" + rEnd)
		        def seqBegin = null
		        def seqEnd = null


		        // A positive count for an endpoint means it matches stored nodes, so the lowest
		        // matching sequence number starts the span. An endpoint that is not accessible
		        // gives -1 and falls through to sequenceNum's exact-passage lookup.
		        if (countContainedNodes(beginUrn) > 0) {
		        	seqBegin = firstSequenceNum(beginUrn)
		        } else {
		        	seqBegin = sequenceNum(beginUrn)       	
		        }
		        // Mirrors the begin case, but takes the last matching sequence number, so a
		        // container endpoint includes all of its descendants.
		        if (countContainedNodes(endUrn) > 0) {
		        	seqEnd = lastSequenceNum(endUrn)
		        } else {
		        	seqEnd  = sequenceNum(endUrn)       	
		        }
		        // The span is bounded by sequence_num alone; there is no urn condition in this
		        // count.
		        def qString = 'select count(*) from ref_node where sequence_num >= ? and sequence_num <= ?'
		        def rowCount = sql.firstRow(qString, [seqBegin, seqEnd])
		        // PostgreSQL names an unaliased count(*) column "count", which is why the row is
		        // read by that key here and by index elsewhere.
		        return rowCount["count"]
		        
		    } else {
		    	// The colon is required here, and the passage may only be followed by dot-led
		    	// subreferences up to the end of the string. For example, passage "1" matches
		    	// "...:1" and "...:1.5" but not "...:11" or "...:10.2".
		    	def workQueryRE = urn.getUrnWithoutPassage() + '([\\.][^:]+)?:'
		    	def fullQueryRE =  workQueryRE + urn.getPassageComponent() + '(\\..+)?$'
		    	def leafCount = sql.firstRow("select count(*) from ref_node where urn ~ ?", [fullQueryRE]) 
		    	return leafCount[0]
		    
		    }
		} else {
			// Callers treat -1 as "nothing to return"; getNodeForUrn maps it to null just like 0.
			return -1
		}
	}
		
		
		
	boolean urnAccessible(CtsUrn urn) {
		
		if (urn.isRange()) {
			return rangeAccessible(urn)
		} else {
			return nodeAccessible(urn)
		}
	}
		

	/**
	 * Compares the URN's citation depth with the depth of the template stored for it. In a "?.?"
	 * work, passage "1" (level 1 < 2) is a container and "1.1" is not. Negative error codes from
	 * getLeafNodeDepth make the test false.
	 */
	boolean isContainer(CtsUrn urn) {
		return (urn.getPassageLevel() < getLeafNodeDepth(urn))
	}
	
	/**
	 * Succeeds only when both endpoints exist as nodes and the begin node's sequence number is
	 * strictly lower than the end node's.
	 */
	private boolean rangeAccessible(CtsUrn urn) {
		def workUrn = urn.getUrnWithoutPassage()
		def beginUrn = new CtsUrn("${workUrn}:" + urn.getRangeBegin())
		if (!nodeAccessible(beginUrn)) {
			return false
		}
		def endUrn = new CtsUrn("${workUrn}:" + urn.getRangeEnd())
		if ( !nodeAccessible(endUrn)) {
			return false
		}
		// Both URNs are accessible -- but is first "before" the second?
		def workQueryRE = beginUrn.getUrnWithoutPassage() + '([\\.][^:]+)?' 
		def psg1Ref = workQueryRE + ":"+ beginUrn.getPassageComponent() + '(\\..+)?$'
		// firstRow takes one of possibly several matching rows (a container and its descendants),
		// and no order by is given.
		def u1seq = sql.firstRow("SELECT sequence_num FROM ref_node WHERE urn ~ ?",[psg1Ref])
		
		def psg2Ref = workQueryRE + ":" + endUrn.getPassageComponent() + '(\\..+)?$'
		def u2seq = sql.firstRow("SELECT sequence_num FROM ref_node WHERE urn ~ ?",[psg2Ref])
 
		// The comparison is strict: a range whose endpoints resolve to the same row, or that runs
		// backward, is reported as not accessible.
		if (u1seq && u2seq && u1seq['sequence_num'] < u2seq['sequence_num']) {
			return true
		} else {
			return false
		}
	} 
	
	/**
	 * Counts rows matching the work pattern, optionally followed by ":" and the passage. The
	 * pattern has no end anchor, so any urn whose passage text starts with these characters counts
	 * toward accessibility.
	 */
	private boolean nodeAccessible(CtsUrn urn) {
		def workQueryRE = urn.getUrnWithoutPassage() + '([\\.][^:]+)?' 	
		def psgRef = urn.getPassageComponent() 
		def fullQueryRE = null
		if (psgRef) fullQueryRE = workQueryRE  + ":" + psgRef	
		else fullQueryRE = workQueryRE 

		def tally = sql.firstRow("SELECT COUNT(*) FROM ref_node WHERE urn ~ ?",[fullQueryRE])

		if ( tally["count"] > 0) {
			return true 
		} else {
			return false
		}
	}

	
	String getNodeForUrn(String urnString) {
		def urn = new CtsUrn(urnString)
		return getNodeForUrn(urn)
	}
	
	/**
	 * Dispatches on the contained-node count: 0 or -1 yields null, exactly 1 is returned wrapped
	 * in its ancestors, and anything more is nested by getNodesForContainingUrn.
	 */
	String getNodeForUrn( CtsUrn urn){
		def nodeCount = countContainedNodes(urn)
		switch(nodeCount) {
			case 0:
			case -1:
				return null
			case 1:
				return getNodeForLeafUrn(urn)
			default:
				return getNodesForContainingUrn(urn)
		}
	}

	/**
	 * Given a start and end sequence ID of passages, returns a list of all
	 * urns for nodes in that passage.
	 */
		
	private String getUrnsInSequence(int startNum, int endNum) {
		def urnList = new StringBuffer()
		def qString = 'select urn from ref_node where sequence_num >= ? and sequence_num <= ? ' +
					'order by sequence_num' 
			
		// Each urn is wrapped in <urn> tags and the elements are concatenated with no separator,
		// in ascending sequence order.
		sql.eachRow(qString, [startNum, endNum]) { row ->
			urnList.append("<urn>" + row[0] + "</urn>")
		}
		return urnList.toString()
	}
	
	/**
	 * Given some URN which is known to contain more than one lower-level
	 * node, returns a single string in which all
	 * nodes in that URN are properly nested (with wrapper tags).
	 * 
	 */
	 
	private String getNodesForContainingUrn(CtsUrn urn) {
		// Requires the colon, then the passage with any dot-led, colon-free subreferences to the
		// end, so the query returns the passage node and all its descendants.
		def workQueryRE = urn.getUrnWithoutPassage() + '([\\.][^:]+)?:' 	
		def fullQueryRE = workQueryRE + urn.getPassageComponent() + '([\\.][^:]+)?$'

		def qString = "select urn, node_content, ancestorpath from ref_node where urn ~ ? order by sequence_num"

		def answerBuff = new StringBuffer()

		// Tags are opened only once, from the first row's ancestorpath; content from later rows
		// goes inside those same tags, whatever their own paths are.
		def openAncestors = ""

		sql.eachRow(qString,[fullQueryRE]) { row -> 
			if (openAncestors == "") {
				def newPath = row["ancestorpath"]
				openAncestors = newPath
				def ancestorTags = new StringBuffer()
				// convert XPath predicates to attributes
				def pathParts = newPath.split('/')	
				pathParts.each {
					if (it != "") {
						ancestorTags.append( "<" + filtersToAttrs(it) + ">")
					}
				}		
				
				answerBuff.append(ancestorTags.toString())
			}
			
			// row[1] is node_content, as the second selected column; each node is followed by a
			// newline.
			answerBuff.append("${row[1]}\n")
		}
		
		// close any open tags
		if (openAncestors  != "") {
			def closeTags = new StringBuffer()
			def pathParts = openAncestors.split('/')	
			// Closing runs deepest-first, and stripFilters drops the predicate so only the element
			// name remains in each end tag.
			pathParts.reverse().each {
				if (it != "") {
					closeTags.append( "</" + stripFilters(it) + ">") 
				}
			}		
			answerBuff.append(closeTags.toString() + "\n")
		}
	
		return answerBuff.toString()							
	}
	
	/**
	 * Given some URN which is known to contain exactly one lowest-level node, returns
	 * that node, wrapped in tags for containing passages.
	 */ 
	
	private String getNodeForLeafUrn(CtsUrn urn) {
		def workQueryRE = urn.getUrnWithoutPassage() + '([\\.][^:]+)?:' 	
		// The pattern is anchored at the end, so "1.1" does not also match "1.10"; null is returned
		// when nothing matches.
		def fullQueryRE = workQueryRE + urn.getPassageComponent() + '([\\.][^:]+)?' + "\$"
		def singleNode = sql.firstRow("select ancestorpath, node_content from ref_node where urn ~ ?",[fullQueryRE])
		if (singleNode != null) {
			return wrapAncestors(singleNode["ancestorpath"],singleNode["node_content"])
		} else {
			return null
		}
	}
	
	String getRangeForUrn(String urnStr) {
		def urn = new CtsUrn(urnStr)
		return getRangeForUrn(urn)
	}

	/**
	 * Streams every row of the work between the range's endpoints in document order, opening and
	 * closing ancestor tags only where the ancestorpath changes between consecutive rows.
	 */
	String getRangeForUrn( CtsUrn urn) {
		def replyBuffer = new StringBuffer()
		def rBegin = urn.getRangeBegin()
		def rEnd = urn.getRangeEnd()
		def urnBase = urn.getUrnWithoutPassage()
		def workQueryRE = urn.getUrnWithoutPassage() + '([\\.][^:]+)?:'

		def beginRE = workQueryRE + rBegin + "\$"
		def endRE = workQueryRE + rEnd + "\$"

		// Each scalar subquery must find exactly one row. PostgreSQL rejects a subquery that
		// yields more than one row, and one that yields none makes the bounds null, so no rows are
		// returned and the result is empty. The last condition keeps rows inside the work.
		def megaQuery = """select ancestorpath,node_content from ref_node where sequence_num >= (select sequence_num from ref_node where urn ~ ?) and sequence_num <= (select sequence_num from ref_node where urn ~ ?) and urn  ~ ? order by sequence_num"""

		def openAncestors = ""
		sql.eachRow(megaQuery, [beginRE, endRE, workQueryRE]) { row -> 
		
			if (openAncestors != row["ancestorpath"]) {
					
				if (openAncestors == "") {
					def newPath = row["ancestorpath"]
					def ancestorTags = new StringBuffer()
					// convert XPath predicates to attributes
					def pathParts = newPath.split('/')	
					pathParts.each {
						if (it != "") {
							ancestorTags.append( "<" + filtersToAttrs(it) + ">")
						}
					}		
					replyBuffer.append(ancestorTags.toString())
					
				} else {
					def newPath = row["ancestorpath"]
					def openList = openAncestors.split('/')
					def newList = newPath.split('/')
					
					int matchCount = 0
					// Counts the leading path steps the two paths share, up to the shorter one's
					// length. For "/a/b[@n='1']" versus "/a/b[@n='2']", the split arrays agree at
					// indexes 0 and 1, so matchCount is 2.
					while( matchCount < openList.size() && matchCount < newList.size() && openList[matchCount] == newList[matchCount]) { matchCount++ }
	
					def openTags = new StringBuffer()
					// Closes the old path from its deepest step back to the first differing index;
					// in the example above this emits "</b>".
					for (int idx=openList.size() - 1 ; idx >= matchCount; idx--) {
						openTags.append("</" + stripFilters(openList[idx]) + ">")
					}
					replyBuffer.append(openTags.toString() + "\n")
					
					def newTags = new StringBuffer()
					// Opens the new path's steps from the first differing index onward; the
					// example emits "<b n='2'>".
					for (int idx = matchCount; idx < newList.size(); idx++) {
						newTags.append("<" + filtersToAttrs(newList[idx]) + ">")
					}
					replyBuffer.append(newTags.toString())				
				} 
				
				// Records the path now open, so the next row is compared against it and the final
				// close step knows what to close.
				openAncestors = row["ancestorpath"]                              
			}
			replyBuffer.append(row["node_content"] + "\n")					

		}
		
		// Closes whatever path the last row left open; an empty result set leaves nothing to
		// close.
		if (openAncestors  != "") {
			def closeTags = new StringBuffer()
			def pathParts = openAncestors.split('/')	
			pathParts.reverse().each {
				if (it != "") {
					closeTags.append( "</" + stripFilters(it) + ">") 
				}
			}		
			
			replyBuffer.append(closeTags.toString() + "\n")
		}
	
		return replyBuffer.toString()		
	}

	/**
	 * Returns an entire citable document. That means it finds the
	 * URN of the first smallest-level passage, and the last smallest-level
	 * passage, and calls getRangeForUrn(). 
	 */	 
	 	
	String getCitableDocument(String urnString) {
		def urn = new CtsUrn(urnString)
		if (urn) {
			return getCitableDocument(urn)
		} else {
			return null
		}
	}

	/**
	 * Builds a range from the work's first to last passage; for example, first "1.1" and last
	 * "24.804" give "<work>:1.1-24.804", which is then fetched as ordinary range text.
	 */
	String getCitableDocument(CtsUrn urn) {

		def beginRef = getFirstRef(urn)
		def endRef = getLastRef(urn)
		


	
		def docRange = urn.getUrnWithoutPassage() + ":" + beginRef + "-" + endRef
		return getRangeForUrn(docRange)
	}
	
	
	
	String getFirstNode(String urnString) {
		def urn = new CtsUrn(urnString)
		if (urn) {
			return getFirstNode(urn)
		} else {
			return null
		}
	}
	
	/**
	 * LIKE with a trailing % matches every urn that starts with the work string, versions and
	 * passages included. The same pattern in the outer filter keeps the minimum-sequence row
	 * inside this work. At least one row must match, since firstRow's result is dereferenced
	 * directly.
	 */
	String getFirstNode(CtsUrn urn) {
		def workQueryUrn = urn.getUrnWithoutPassage() + "%"
		def firstNodeQuery =  "select ancestorpath, node_content from ref_node where sequence_num = (select min(sequence_num) from (select urn,sequence_num from ref_node where urn like ?) as foo) and urn like ?"
		def firstRow = sql.firstRow(firstNodeQuery, [workQueryUrn, workQueryUrn])
		return wrapAncestors(firstRow["ancestorpath"],firstRow["node_content"])
	}
	
	/**
	 * Finds the lowest sequence number of the passage and its descendants, then selects the row
	 * one position earlier that is still in the same work. Its urn's passage is cut using the
	 * request's citation depth.
	 */
	private String getPrevRef(CtsUrn urn) {
		def workQueryRE = urn.getUrnWithoutPassage() + '([\\.][^:]+)?:' 	
		// Unlike most patterns here, this one is anchored at both ends with ^ and $.
		def fullQueryRE = "^" + workQueryRE + urn.getPassageComponent() + '([\\.].+)?' + "\$"
		def prevQuery = "select urn from ref_node where sequence_num = -1 + " +
					"(select min(sequence_num) from ref_node where urn ~ ?) " +
					"AND urn ~ ?;" 
		def prevSearch = sql.firstRow(prevQuery, [fullQueryRE, workQueryRE])
		if (prevSearch) {
			def prevUrn = new CtsUrn(prevSearch["urn"])
			return prevUrn.trimPassage(urn.getCitationDepth())
		} else {
			// The empty string stands for "no previous passage"; getPrevNextReff tests it with
			// Groovy truth.
			return ""
		}
	}	
		
	private String getNextRef(CtsUrn urn) {
		def workQueryRE = urn.getUrnWithoutPassage() + '([\\.][^:]+)?:' 	
		// Uses the highest sequence number of the passage and its descendants, so "next" skips
		// past everything the passage contains.
		def fullQueryRE = workQueryRE + urn.getPassageComponent() + '([\\.].+)?' + "\$"
		def nextQuery = "select urn from ref_node where sequence_num = 1 + " +
				 "(select max(sequence_num) from ref_node where urn ~ ?) " + 
				 " AND urn ~ ?;" 
 		def nextSearch = sql.firstRow(nextQuery, [fullQueryRE, workQueryRE])
		if (nextSearch) {
			def nextUrn = new CtsUrn(nextSearch["urn"])
			return nextUrn.trimPassage(urn.getCitationDepth())
		} else {
			return ""
		}
	}		 	

	
	
	
	String getPrevNextReff(String urnStr) {
		def urn = new CtsUrn(urnStr)
		if (urn) {
			return getPrevNextReff(urn)
		} else {
			return null
		}
	}

	/**
	 * For a range, the previous reference is taken from the begin endpoint and the next from the
	 * end endpoint; a range that fails rangeAccessible yields a CTSError with code 3. Each found
	 * reference is queried twice, once for the test and once for the text.
	 */
	String getPrevNextReff(CtsUrn urn) {
		def prevRef = null
		def nextRef = null
		if (urn.isRange()) {		
			if (!rangeAccessible(urn)) {
				return "<CTSError><message>Invalid range: " + urn + "</message><code>3</code></CTSError>"
			}
		
			def beginUrn = new CtsUrn(urn.getUrnWithoutPassage() + ":" + urn.getRangeBegin())
			if (getPrevRef(beginUrn)) {
				prevRef = "<prev><urn>" + getPrevRef(beginUrn) + "</urn></prev>"
			} else {
				prevRef = "<prev/>"
			}
		
			def endUrn = new CtsUrn(urn.getUrnWithoutPassage() + ":" + urn.getRangeEnd())
			if (getNextRef(endUrn)) {
				nextRef = "<next><urn>" + getNextRef(endUrn) + "</urn></next>"
			} else {
				nextRef = "<next/>"
			}

		} else {
			// no range
			if (getPrevRef(urn)) {
				prevRef = "<prev><urn>" + getPrevRef(urn) + "</urn></prev>"
			} else {
				prevRef = "<prev/>"
			}
			if (getNextRef(urn)) {
				nextRef = "<next><urn>" + getNextRef(urn) + "</urn></next>"
			} else {
				nextRef = "<next/>"
			}
		}
		
		// Produces, for example, "<prevnext><prev><urn>...</urn></prev><next/></prevnext>", using
		// an empty element when there is no neighbour.
		return "<prevnext>" + prevRef + nextRef + "</prevnext>"
	}		


	String getLastRef(String urnStr) {
		def urn = new CtsUrn(urnStr)
		if (urn) {
			return getLastRef(urn)
		} else {
			return null
		}
	}

	String getLastRef(CtsUrn urn) {

		def workQueryRE = urn.getUrnWithoutPassage() + '([\\.][^:]+)?:' 	
		// The inner select gathers the work's rows and the outer one picks the row with the
		// highest sequence number among them. The same pattern is bound to both placeholders,
		// which keeps the outer match within the work.
		def killerQuery = "select urn from ref_node where sequence_num = " +
							"(select max(sequence_num) from " + 
							"(select urn,sequence_num from ref_node where urn ~ ?) as foo) and urn ~ ?"
		def lastRow = sql.firstRow(killerQuery, [workQueryRE, workQueryRE])
		def urnStr = lastRow["urn"]
		def lastUrn = new CtsUrn(urnStr)
		// Only the passage part is returned, for example "24.804", so callers can splice it into a
		// range.
		return lastUrn.getPassageComponent()
	}		
	
	String getFirstRef(String urnStr) {
		def urn = new CtsUrn(urnStr)
		if (urn) {
			return getFirstRef(urn)
		} else {
			return null
		}
	}

	String getFirstRef(CtsUrn urn) {

		def workQueryRE = urn.getUrnWithoutPassage() + '([\\.][^:]+)?:' 	
		// Same shape as getLastRef, but with min, giving the first passage of the work in document
		// order.
		def killerQuery = "select urn from ref_node where sequence_num = " +
							"(select min(sequence_num) from " +
							"(select urn,sequence_num from ref_node where urn ~ ?) as foo) and urn ~ ?"
		def firstRow = sql.firstRow(killerQuery, [workQueryRE, workQueryRE])
		def urnStr = firstRow["urn"]
		def firstUrn = new CtsUrn(urnStr)
		return firstUrn.getPassageComponent()
	}
	
	String getLastNode(String urnString) {
		def urn = new CtsUrn(urnString)
		if (urn) {
			return getLastNode(urn)
		} else {
			return null
		}
	}

	String getLastNode(CtsUrn urn) {
		def workQueryUrn = urn.getUrnWithoutPassage() + "%"
		def killerQuery = "select ancestorpath, node_content from ref_node where " +
							"sequence_num = (select max(sequence_num) from " + 
							"(select urn,sequence_num from ref_node where urn like ?) as foo) and urn like ?"
		// Mirrors getFirstNode with max; a work with no matching rows leaves lastRow null.
		def lastRow = sql.firstRow(killerQuery, [workQueryUrn, workQueryUrn])
		return wrapAncestors(lastRow["ancestorpath"],lastRow["node_content"])
	}
	
	String getLogicalNext(String urnString) {
		def urn = new CtsUrn(urnString)
		if (urn) {
			return getLogicalNext(urn)
		} else {
			return null
		}
	}

	String getLogicalNext(CtsUrn urn) {
		def workQueryRE = urn.getUrnWithoutPassage() + '([\\.][^:]+)?:' 	
		def fullQueryRE = workQueryRE + urn.getPassageComponent() + "\$"
		// The subquery must locate exactly one row for the given passage; the outer row is the one
		// whose sequence number is one higher, restricted to the same work.
		def nextRow = sql.firstRow("select ancestorpath, node_content from ref_node where sequence_num -1 = (select sequence_num from ref_node where urn ~ ?) AND urn ~ ?" ,[fullQueryRE,workQueryRE])
		if (nextRow) {
			return wrapAncestors(nextRow["ancestorpath"], nextRow["node_content"])
		} else {
			return null // there is no next row
		}
	}

	String getLogicalPrev(String urnString) {
		def urn = new CtsUrn(urnString)
		if (urn) {
			return getLogicalPrev(urn)
		} else {
			return null
		}
	}

	String getLogicalPrev(CtsUrn urn) {
		def workQueryRE = urn.getUrnWithoutPassage() + '([\\.][^:]+)?:' 	
		def fullQueryRE = workQueryRE + urn.getPassageComponent() + "\$"
		// Same as getLogicalNext, but takes the row one sequence position lower.
		def prevRow = sql.firstRow("select ancestorpath, node_content from ref_node where sequence_num + 1 = (select sequence_num from ref_node where urn ~ ?) AND urn ~ ?" ,[fullQueryRE,workQueryRE])
		if (prevRow) {
			return wrapAncestors(prevRow["ancestorpath"], prevRow["node_content"])
		} else {
			return null // there is no previous row
		}
	}
	
	
	
	

 
	/**
	 * Exact passage lookup: the end anchor stops descendants from matching, so "1.1" finds
	 * "...:1.1" but not "...:1.1.3". A match is expected, as element 0 of the row is read
	 * directly.
	 */
	private int sequenceNum(CtsUrn urn) {

		def workQueryRE = urn.getUrnWithoutPassage() + '([\\.][^:]+)?:'
		def fullQueryRE = workQueryRE + urn.getPassageComponent() + "\$"

		def dbRow = sql.firstRow("select sequence_num from ref_node where urn ~ ?" ,[fullQueryRE])
		return dbRow[0]
	}

	// NB: Does **Not** verify URN "accessibility" before returning value
	int lastSequenceNum(CtsUrn urn) {
		def workQueryRE = urn.getUrnWithoutPassage() + '([\\.][^:]+)?:'
		def fullQueryRE = workQueryRE + urn.getPassageComponent() + '([\\.].+)?' + "\$"
		// The pattern takes the passage and its descendants alone ("2" is not "20"), and max gives
		// one row, the last of them in document order.
		def qRows =  sql.rows("select max(sequence_num) from ref_node where urn ~ ?", [fullQueryRE])	
		def lastRowIndex = qRows.size() - 1
		def lastRow = qRows[lastRowIndex]
		return lastRow[0]
	}

	// NB: Does **Not** verify URN "accessibility" before returning value
	int firstSequenceNum(CtsUrn urn) {
		def workQueryRE = urn.getUrnWithoutPassage() + '([\\.][^:]+)?:'
		def fullQueryRE = workQueryRE + urn.getPassageComponent() + '([\\.].+)?' + "\$"
		// The same pattern as lastSequenceNum, with min: the first of them in document order.
		def qRows = sql.rows("select min(sequence_num) from ref_node where urn ~ ?", [fullQueryRE])	 
		def firstRow = qRows[0]
		return firstRow[0]
	}
		
	String getReff(CtsUrn urn) {
		def replyBuff = new StringBuffer()
		def refQuery = ""
		// With no passage, the pattern requires a "." or ":" right after the URN text, which
		// covers version urns and all passage urns of the work, each followed by a newline.
		if (!urn.getPassageComponent()) {
			refQuery = "select urn from ref_node where urn ~ ? order by sequence_num"
			replyBuff.append("<reff>")
			
			sql.eachRow(refQuery, [urn.toString() + "[.:].*"]) { row ->
				replyBuff.append("<urn>" + row["urn"] + "</urn>\n")
			}
			replyBuff.append( "</reff>")
			return replyBuff.toString()
				
		}
		
		
		if (urn.isRange()) {

			def rBegin = urn.getRangeBegin()
			def rEnd = urn.getRangeEnd()
			def urnBase = urn.getUrnWithoutPassage()
			def beginUrn = new CtsUrn(urnBase + ":" + rBegin)
			def endUrn = new CtsUrn(urnBase + ":" + rEnd)
			
			def beginSeq = null
			def endSeq = null
			// Container endpoints stretch to their first or last descendant, while leaf endpoints
			// use their own sequence number. For a range "1-2" over "?.?" citations, the span runs
			// from the first line of 1 to the last line of 2.
			if (isContainer(beginUrn) && isContainer(endUrn)) {
				beginSeq = firstSequenceNum(beginUrn)
				endSeq = lastSequenceNum(endUrn)
				
			} else if (isContainer(beginUrn)) {
				beginSeq = firstSequenceNum(beginUrn)
				endSeq = sequenceNum(endUrn)
			} else if (isContainer(endUrn)) {
				beginSeq = sequenceNum(beginUrn)
				endSeq = lastSequenceNum(endUrn)
			} else {
				beginSeq = sequenceNum(beginUrn)
				endSeq = sequenceNum(endUrn)
			}	

			replyBuff.append("<reff>")
			// This branch emits the urns with no newline between them, unlike the other two
			// branches.
			sql.eachRow("select urn from ref_node where sequence_num >= ? and sequence_num <= ? order by sequence_num",[beginSeq,endSeq]) {
				replyBuff.append("<urn>" + it[0] + "</urn>")
			}
			replyBuff.append( "</reff>")

		} else { // not a range -- it **is** a container
			// A single passage lists every urn beginning with it followed by "." or ":", which
			// includes the passage node and its descendants.
			refQuery = "select sequence_num, urn from ref_node where urn ~ ? order by sequence_num"
			replyBuff.append("<reff>")
			
			sql.eachRow(refQuery, [urn.toString() + "[.:].*"]) { row ->
				replyBuff.append("<urn>" + row["urn"] + "</urn>\n")
			}
			replyBuff.append( "</reff>")
		}
		
		return replyBuff.toString()
	}
	
	String getReff(String urnString) {
		def urn = new CtsUrn(urnString)
		if (urn) {
			return getReff(urn)
		} else {
			return null
		}
	} 
	
	
	String getReff(String urnString, int level) {
		def urn = new CtsUrn(urnString)
		if (urn) {
			return getReff(urn, level)
		} else {
			return null
		}
	} 
	
	/**
	 * Lists references cut to the requested citation level, emitting a value only when it differs
	 * from the previous one. Because rows arrive in sequence order, rows 1.1, 1.2 and 2.1 at level
	 * 1 give "1", "1", "2" and produce two urns.
	 */
	String getReff(CtsUrn urn, int level) {
		def replyBuff = new StringBuffer()
		def refQuery = ""
		
		def urnBase = urn.getUrnWithoutPassage()

		if (!urn.getPassageComponent()) {
			// e.g., "urn:cts:greekLit:tlg0012.tlg001"
			refQuery = "select urn from ref_node where urn ~ ? order by sequence_num"
			replyBuff.append("<reff>")
			def currVal = ""
			sql.eachRow(refQuery, [urn.toString() + "[.:].*"]) { row ->
				def rowUrn = new CtsUrn(row[0])
				// Here the work base is folded into newVal before comparison; the other branches
				// compare the bare passage and add the base when appending, which gives the same
				// output.
				def newVal = urnBase + ":" + rowUrn.getPassage(level)
				if (newVal != currVal) {
					replyBuff.append( "<urn>" + newVal + "</urn>")
					currVal = newVal
				}
			}
			replyBuff.append( "</reff>")
			return replyBuff.toString()
				
		}
		
		
		if (urn.isRange()) {

			def rBegin = urn.getRangeBegin()
			def rEnd = urn.getRangeEnd()
			
			def beginUrn = new CtsUrn(urnBase + ":" + rBegin)
			def endUrn = new CtsUrn(urnBase + ":" + rEnd)
			
			def beginSeq = null
			def endSeq = null
			// The same four-way choice of first, last or exact sequence numbers as in the
			// single-argument getReff.
			if (isContainer(beginUrn) && isContainer(endUrn)) {
				beginSeq = firstSequenceNum(beginUrn)
				endSeq = lastSequenceNum(endUrn)
				
			} else if (isContainer(beginUrn)) {
				beginSeq = firstSequenceNum(beginUrn)
				endSeq = sequenceNum(endUrn)
			} else if (isContainer(endUrn)) {
				beginSeq = sequenceNum(beginUrn)
				endSeq = lastSequenceNum(endUrn)
			} else {
				beginSeq = sequenceNum(beginUrn)
				endSeq = sequenceNum(endUrn)
			}	

			def currVal = ""
			replyBuff.append("<reff>")
			
			sql.eachRow("select urn from ref_node where sequence_num >= ? and sequence_num <= ? order by sequence_num",[beginSeq,endSeq]) {
				def rowUrn = new CtsUrn(it[0])
				def newVal = rowUrn.getPassage(level)
				if (currVal != newVal) {
					replyBuff.append("<urn>${urnBase}:${newVal}</urn>")
					currVal = newVal
				}
			}
			replyBuff.append( "</reff>")

		} else {
			
			// not a range -- it **is** a container
			refQuery = "select urn from ref_node where urn ~ ? order by sequence_num"
			replyBuff.append("<reff>")
			def currVal = ""
			sql.eachRow(refQuery, [urn.toString() + "[.:].*"]) { row ->
				def rowUrn = new CtsUrn(row[0])
				def newVal = rowUrn.getPassage(level)
				if (currVal  != newVal) {
					replyBuff.append("<urn>${urnBase}:${newVal}</urn>")
					currVal = newVal
				}
			}
			replyBuff.append( "</reff>")
		}
		
		
		return replyBuff.toString()
		
	}

	/**
	 * Dispatches on which arguments are ranges; every helper compares sequence numbers found by
	 * exact urn equality, not by regex.
	 */
	Topology urnTopology(CtsUrn urn1, CtsUrn urn2) {
	 	// Are both URNs single points?
	 	if  (!urn1.isRange() && !urn2.isRange()) {
	 		return twoPointTopology(urn1,urn2)
	 		
	 	} else if (!urn1.isRange() && urn2.isRange()) {
	 		return pointToRangeTopology(urn1, urn2) 
	 		
	 	} else if (urn1.isRange() && !urn2.isRange()) {
	 		return rangeToPointTopology(urn1,urn2)
	 		
	 	} else if (urn1.isRange() && urn2.isRange()) {
	 		return rangeToRangeTopology(urn1,urn2)
	 	} else {
	 		return null
	 	}
	 		
	}
 	
 	private Topology rangeToRangeTopology(CtsUrn urn1, CtsUrn urn2) {
 		def beginUrnStr1 = urn1.getUrnWithoutPassage() + ":" + urn1.getRangeBegin()
		def endUrnStr1 = urn1.getUrnWithoutPassage() + ":" + urn1.getRangeEnd()
		def beginUrnStr2 = urn2.getUrnWithoutPassage() + ":" + urn2.getRangeBegin()
	 	def endUrnStr2 = urn2.getUrnWithoutPassage() + ":" + urn2.getRangeEnd()

	 	
 		// Each endpoint must be stored with exactly this urn string, because = is used here rather
 		// than ~.
 		def s1 = sql.firstRow("select sequence_num from ref_node where urn = ?", [beginUrnStr1])
 		def s2 = sql.firstRow("select sequence_num from ref_node where urn = ?", [endUrnStr1])
 		def s3 = sql.firstRow("select sequence_num from ref_node where urn = ?", [beginUrnStr2])
 		def s4 = sql.firstRow("select sequence_num from ref_node where urn = ?", [endUrnStr2])
 		
 		if (!s1 || !s2 || !s3 || !s4) {
 			return null
 		}
 		
 		def seq1 = s1["sequence_num"]
 		def seq2 = s2["sequence_num"]
 		def seq3 = s3["sequence_num"]
 		def seq4 = s4["sequence_num"]

 		// The order of tests matters: equality first, then disjoint cases, then containment, then
 		// partial overlap. For example, 10..20 against 15..30 fails every earlier test and is
 		// PRECEDES_AND_OVERLAPS because 10<=15, 20<=30 and 20>15.
 		if (seq1 == seq3 && seq2 == seq4) { 
 			return Topology.EQUALS
 		} else if (seq2 < seq3) {
 			return Topology.PRECEDES
 		} else if (seq1 > seq4) {
 			return Topology.FOLLOWS
 		} else if (seq1 >= seq3 && seq2 <= seq4) {
 			return Topology.IS_CONTAINED_BY
 		} else if (seq1 <= seq3  && seq2 >= seq4) {
 			return Topology.CONTAINS
 		} else if  (seq1 <= seq3  && seq2 <= seq4  && seq2 > seq3) {
 			return Topology.PRECEDES_AND_OVERLAPS
 		} else if  (seq1 >= seq3  && seq2 >= seq4 && seq1 < seq4) {
 			return Topology.OVERLAPS_AND_FOLLOWS
 		} else {
 			return null
 		}
 	}
 	 			
 	private Topology rangeToPointTopology(CtsUrn urn1, CtsUrn urn2) {
 		def beginUrnStr = urn1.getUrnWithoutPassage() + ":" + urn1.getRangeBegin()
		def endUrnStr = urn1.getUrnWithoutPassage() + ":" + urn1.getRangeEnd()
		
 		def s1 = sql.firstRow("select sequence_num from ref_node where urn = ?", [beginUrnStr])
 		def s2 = sql.firstRow("select sequence_num from ref_node where urn = ?", [endUrnStr])
		def s3 = sql.firstRow("select sequence_num from ref_node where urn = ?", [urn2.toString()])
 		
 		if (!s1 || !s2 || !s3) {
 			return null
 		}
 		
 		def seq1 = s1["sequence_num"]
 		def seq2 = s2["sequence_num"]
 		def seq3 = s3["sequence_num"]
 		
 		// A point that lies on either endpoint or between them counts as CONTAINS.
 		if  (seq2 < seq3) {
 			return Topology.PRECEDES
 		} else if  (seq1 > seq3) {
 			return Topology.FOLLOWS
 	
 		} else {
 			return Topology.CONTAINS
 		}
 	}
 	
 	private Topology pointToRangeTopology(CtsUrn urn1, CtsUrn urn2) {
 		def beginUrnStr = urn2.getUrnWithoutPassage() + ":" + urn2.getRangeBegin()
		def endUrnStr = urn2.getUrnWithoutPassage() + ":" + urn2.getRangeEnd()
		
 		def s1 = sql.firstRow("select sequence_num from ref_node where urn = ?", [urn1.toString()])
 		def s2 = sql.firstRow("select sequence_num from ref_node where urn = ?", [beginUrnStr])
		def s3 = sql.firstRow("select sequence_num from ref_node where urn = ?", [endUrnStr])
 		
 		if (!s1 || !s2 || !s3) {
 			return null
 		}
 		
 		def seq1 = s1["sequence_num"]
 		def seq2 = s2["sequence_num"]
 		def seq3 = s3["sequence_num"]
 		
 		// The reverse view of rangeToPointTopology: a point inside the range, or on one of its
 		// ends, is IS_CONTAINED_BY.
 		if  (seq1 < seq2) {
 			return Topology.PRECEDES
 		} else if  (seq1 > seq3) {
 			return Topology.FOLLOWS
 	
 		} else {
 			return Topology.IS_CONTAINED_BY
 		}
 	}
 	
 	private Topology twoPointTopology(CtsUrn urn1, CtsUrn urn2) {

 		def s1 = sql.firstRow("select sequence_num from ref_node where urn = ?", [urn1.toString()])
 		def s2 = sql.firstRow("select sequence_num from ref_node where urn = ?", [urn2.toString()])
 		
 		if (!s1 || !s2) {
 			return null
 		}
 		
 		def seq1 = s1["sequence_num"]
 		def seq2 = s2["sequence_num"]
 		
 		// Identical sequence numbers mean the same stored node, so that case is EQUALS.
 		if  (seq1 < seq2) {
 			return Topology.PRECEDES
 		} else if (seq1 == seq2){
 			return Topology.EQUALS
 		} else {
 			return Topology.FOLLOWS
 		}
 	}
 		
	private  String wrapAncestors(String ancestorPath, String nodeSet) {

		def wrapped = new StringBuffer()
		wrapped.append( openAncestors(ancestorPath))
		wrapped.append(nodeSet)
		wrapped.append(closeAncestors(ancestorPath))
		// The StringBuffer is turned into a String by Groovy to fit the declared return type.
		return wrapped
			
	}
	
	/**
	 * Shares the tag-building rule of getNodesForContainingUrn: empty steps are skipped and each
	 * step's predicate becomes attributes.
	 */
	private String openAncestors(String ancestorPath) {
		def tags = new StringBuffer()
		// convert XPath predicates to attributes
		def pathParts = ancestorPath.split('/')	
		pathParts.each {
			if (it != "") {
				tags.append( "<" + filtersToAttrs(it) + ">")
			}
		}		
		return tags.toString()
	}
			
	private String closeAncestors(String ancestorPath) {
		def tags = new StringBuffer()
		def pathParts = ancestorPath.split('/')	
		pathParts.reverse().each {
			if (it != "") {
				tags.append( "</" + stripFilters(it) + ">") 
			}
		}		
		return tags.toString()
	}
		
	private String stripFilters(String XpStr) {
		// The match is greedy from the first "[" to the last "]", so "div[@n='1'][@type='x']"
		// becomes "div".
		return XpStr.replaceAll('\\[.+\\]', "")

	}
			
	private String filtersToAttrs(String XpStr) {
		// The closure's value replaces the match. So "div[@n='1' and @type='book']" becomes
		// "div n='1' type='book'", and a step with no brackets is returned unchanged.
		return XpStr.replaceAll('([^\\[]+)\\[(.+)\\]') { wholePattern, elName, filter ->
			def attrs = filter.replaceAll("@", "")
			attrs = attrs.replaceAll(" and ", " ")
			"${elName} ${attrs}"
		}
	}
						
	String getPassageForUrn(String urnString) {
		def urn = new CtsUrn(urnString)
		return getPassageForUrn(urn)
	}
	
	/**
	 * Ranges go straight to getRangeForUrn; otherwise the contained-node count selects the path. A
	 * count of -1, for a URN that is not accessible, falls to the default branch.
	 */
	String getPassageForUrn(CtsUrn urn){
	
		if (urn.isRange()) {
			return getRangeForUrn(urn)
		} else {
			def nodeCount = countContainedNodes(urn)
			switch(nodeCount) {
				case 0:
					return null
				case 1:
					return getNodeForUrn(urn)
				default:
					return getNodesForContainingUrn(urn)
			}
		}
		
	}

	String getPassageForUrn(String urnStr, int context) {
		def urn = new CtsUrn(urnStr)
		return getPassageForUrn(urn, context)
	}

	/**
	 * Returns one node framed by up to context nodes on each side, all inside that node's ancestor
	 * tags; an unmatched URN yields an empty string.
	 */
	String getPassageForUrn(CtsUrn urn, int context) {
		def passage = new StringBuffer()


		// A context below 1 is rejected with code 4 before any query runs, which also keeps
		// getLogicalPrevN and getLogicalNextN from their single-pass edge case.
		if (context < 1) {
			return 	"<CTSError><message>" +
							"Invalid context parameter: " + context + "</message><code>4</code></CTSError>"
		}
		if (urn.isRange()) {
			return 	"<CTSError><message>" +
							"NOT YET IMPLEMENTED FOR RANGES" + "</message><code>99</code></CTSError>"
		}	
		def workQueryRE = urn.getUrnWithoutPassage() + '([\\.][^:]+)?:' 	
		def fullQueryRE = workQueryRE + urn.getPassageComponent() + '([\\.][^:]+)?' + "\$"
		def singleNode = sql.firstRow("select ancestorpath, node_content from ref_node where urn ~ ?",[fullQueryRE])
		if (singleNode != null) {
			passage.append(openAncestors(singleNode["ancestorpath"]))
			passage.append( getLogicalPrevN(urn, context))
			passage.append(singleNode["node_content"])
			passage.append( getLogicalNextN(urn, context))
			passage.append(closeAncestors(singleNode["ancestorpath"]))
		} 
		
		return passage.toString()
	}	
	
			
	/**
	 * Lists, in urn elements inside one context element, the URNs of the nodes that
	 * getPassageForUrn(urn, context) puts around the passage: up to context nodes of the same work
	 * before and after it, in sequence order.
	 */
	String contextInfoForUrn(CtsUrn urn, int context) {
		def workQueryRE = urn.getUrnWithoutPassage() + '([\\.][^:]+)?:'
		def bounds = sql.firstRow("select min(sequence_num), max(sequence_num) from ref_node where urn ~ ?", [workQueryRE])
		def seq = sequenceNum(urn)
		return "<context>" + getUrnsInSequence(Math.max(bounds[0], seq - context), seq - 1) +
			getUrnsInSequence(seq + 1, Math.min(bounds[1], seq + context)) + "</context>"
	}

	String getLogicalPrevN(String urnStr, int n) {
		def urn = new CtsUrn(urnStr)
		return getLogicalPrevN(urn, n)
	}
	

	String getLogicalPrevN(CtsUrn urn, int n) {
		def workQueryRE = urn.getUrnWithoutPassage() + '([\\.][^:]+)?:' 	
		def fullQueryRE = workQueryRE + urn.getPassageComponent() + "\$"
		def nodes = new StringBuffer()
		
		def done = false
		while (!done) {
			// Offsets count down from n to 1, so the farthest preceding node is appended first and
			// the output stays in document order. For n=3 the query looks at seq-3, then seq-2,
			// then seq-1.
			def qStr = "select ancestorpath, node_content from ref_node where sequence_num + ${n} = (select sequence_num from ref_node where urn ~ ?) AND urn ~ ?"
			def nextRow = sql.firstRow(qStr, [fullQueryRE,workQueryRE])
			if (nextRow) {
				nodes.append(nextRow["node_content"])
			} 
			// Missing rows, such as positions before the work's start, are skipped. The exit test
			// runs after the first pass, so n<=0 still queries once, with offset n.
			n--
			if (n <= 0) {
				done = true
			}
		}
		
		return nodes.toString()
	}

	String getLogicalNextN(String urnStr, int n) {
		def urn = new CtsUrn(urnStr)
		return getLogicalNextN(urn, n)
	}
	

	String getLogicalNextN(CtsUrn urn, int n) {
		
		def workQueryRE = urn.getUrnWithoutPassage() + '([\\.][^:]+)?:' 	
		def fullQueryRE = workQueryRE + urn.getPassageComponent() + "\$"
		def nodes = new StringBuffer()
		def count = 1
		
		def done = false
		while (!done) {
			// Offsets count up from 1 to n, so the nearest following node comes first; a position
			// past the work's end adds nothing.
			def qStr = "select ancestorpath, node_content from ref_node where sequence_num - ${count} = (select sequence_num from ref_node where urn ~ ?) AND urn ~ ?"
			def nextRow = sql.firstRow(qStr, [fullQueryRE,workQueryRE])
			if (nextRow) {
				nodes.append(nextRow["node_content"])
			} 
			// As in getLogicalPrevN, the test comes after the body, so n<1 still runs a single
			// query with offset 1.
			count++
			if (count > n) {
				done = true
			}
		}
		
		return nodes.toString()
	}

	int getLeafNodeDepth(String urnString) {
		def urn = new CtsUrn(urnString)
		return getLeafNodeDepth(urn)
	}

	int getLeafNodeDepth(CtsUrn urn) {
		/* Returns the number of "?" in the
		citation_template for the leaf node corresponding to the given CtsUrn.
		Examples:
		for a node in the Iliad where the corresponding citation_template is  "?.?.?", returns 3 
		for a node where the template is "?:?.?", returns 3  
		*/
		if (!urn.getPassageComponent()) {
			return -99 // error code: no passage component
		} 
		
		if (urn.isRange()) {
			return -88 // error code: range
		}
		
		
		def workQueryRE = urn.getUrnWithoutPassage() + '([\\.][^:]+)?:' 	
		// The pattern admits any dot-led tail, so firstRow may return a descendant's row; its
		// template gives the leaf depth for the whole subtree.
		def fullQueryRE = workQueryRE + urn.getPassageComponent() + '([\\.].+)?' + "\$"
		def singleNode = sql.firstRow("select citation_template from ref_node where urn ~ ?" ,[fullQueryRE])

		if (singleNode) {
			def qMarks = /\?/
			def matches = singleNode[0] =~ qMarks
			// getCount on the matcher gives the number of "?" occurrences, which is the depth.
			// Callers see -99, -88 or -1 for the error cases instead, so isContainer reads any of
			// them as "not a container".
			return matches.getCount()
		} else {
			return -1 //No nodes matching the given URN
		}
	}
			
	// the following are stubbed out for now	
	String getLogicalPrevNReff(String urnString, int n){
		return null
	} 
	
	// the following are stubbed out for now	
	String getLogicalPrevNReff(CtsUrn urn, int n){
		return null
	} 
	
	// the following are stubbed out for now	
	String getLogicalNextNReff(String urnString, int n){
			return null
	}
	
	// the following are stubbed out for now	
	String getLogicalNextNReff(CtsUrn urn, int n){
			return null
	}	
	
}
