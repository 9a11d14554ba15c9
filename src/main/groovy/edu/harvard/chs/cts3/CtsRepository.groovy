/*
 * Declares the contract a CTS text repository must fulfil: describing itself, checking whether it
 * can resolve a URN, and answering citation queries against the works it holds. Those queries list
 * references (getReff and the first, last, previous and next variants) or return passage text
 * (whole documents, single passages, and n passages before or after a point). Most operations are
 * declared twice, once taking the URN as a raw String and once as a parsed CtsUrn, so an
 * implementation has to keep each pair answering the same query. The interface holds no state and
 * fixes no order of calls, though urnAccessible lets a caller test a URN before asking for its
 * references or text.
 */
package edu.harvard.chs.cts3

/**
 * Groovy makes every method here public and abstract, so an implementing class must supply every
 * overload listed, String and CtsUrn alike. Results come back as Strings: delimited reference
 * lists, URN strings, or XML and passage text, depending on the method.
 */
public interface CtsRepository {

	/**
	* Provide specific description of this repository.
	* @return String of textual description.
	*/
	public String getRepositoryDescription()

	/**
	* Get a list of citable text parts of the passage level of the
	* work identified by urn below the passage component identified by
	* that URN, down n levels of the citation hierarchy.
	* @param urn A citable, reference-bearing URN identifying
	* any level of a work.
	* @param n Number of levels down the citation hierarchy to
	* include in output.
	* @return String of delimited list of references (eg, dot-delimited list
	* of references).
	*/
	public String getReff(String urn, int n)

	/**
	* Get a list of citable text parts of the passage level of the
	* work identified by urn below the passage component identified by
	* that URN, down n levels of the citation hierarchy.
	* @param urn A citable, reference-bearing URN identifying
	* any level of a work.
	* @param n Number of levels down the citation hierarchy to
	* include in output.
	* @return String of delimited list of references (eg, dot-delimited list
	* of references).
	*/
	public String getReff(CtsUrn urn, int n)
	/**
	* Get a list of citable text parts of the passage level of the
	* work identified by urn.
	* @param urn A citable, reference-bearing URN identifying
	* any level of a work.
	* @return String of delimited list of references (eg, dot-delimited list
	* of references).
	*/
	public String getReff(String urn)
	/**
	* Get a list of citable text parts of the passage level of the
	* work identified by urn.
	* @param urn A citable, reference-bearing URN identifying
	* any level of a work.
	* @return String of delimited list of references (eg, dot-delimited list
	* of references).
	*/
	//"getReff" means "get references"
	public String getReff(CtsUrn urn)

	/**
	 * Test whether Cts URN
	 * is managed by this repository.
	 * @param urn String giving a URN.
	 * @return true if repository can resolve URN, false otherwise
	 */
	public boolean urnAccessible(String urn)

	/**
	 * Test whether Cts URN
	 * is managed by this repository.
	 * @param urn CtsUrn.
	 * @return true if repository can resolve URN, false otherwise
	 */
	public boolean urnAccessible(CtsUrn urn)


	/**
	* Retrieves whole text of a citable document.
	* @param urn Identifying a work/edition, a work/translation,
	* or a passage.
	* @return String of XML.
	*/
	public String getCitableDocument(String urn)

	/**
	* Retrieves whole text of a citable document.
	* @param urn Identifying a work/edition, a work/translation,
	* or a passage.
	* @return String of XML.
	*/
	public String getCitableDocument(CtsUrn urn)


	/**
	* Retrieves first node in citation hierarchy with
	* content.
	* @param urn Identifying a passage of a text.
	* @return String of urn of leftmost descendant
	* of hierarchy.
	*/
	public String getFirstNode(String urn)

	/**
	* Retrieves first node in citation hierarchy with
	* content.
	* @param urn Identifying a passage of a text.
	* @return String of urn of leftmost descendant
	* of hierarchy.
	*/
	public String getFirstNode(CtsUrn urn)


	/**
	* Retrieves last node in citation hierarchy with
	* content.
	* @param urn Identifying a passage of a text.
	* @return String of urn of rightmost descendant
	* of hierarchy.
	*/
	public String getLastNode(String urn)

	/**
	* Retrieves last node in citation hierarchy with
	* content.
	* @param urn Identifying a passage of a text.
	* @return String of urn of rightmost descendant
	* of hierarchy.
	*/
	public String getLastNode(CtsUrn urn)



	/**
	* Retrieves first reference with content
	* at the passage level for the work
	* identified by the urn.
	* @param urn Identifying a passage of a text.
	* @return String of reference.
	*/
	public String getFirstRef(String urn)

	/**
	* Retrieves first reference with content
	* at the passage level for the work
	* identified by the urn.
	* @param urn Identifying a passage of a text.
	* @return String of reference.
	*/
	public String getFirstRef(CtsUrn urn)

	/**
	* Retrieves last reference with content
	* at the passage level for the work
	* identified by the urn.
	* @param urn Identifying a passage of a text.
	* @return String of reference.
	*/
	public String getLastRef(String urn)

	/**
	* Retrieves last reference with content
	* at the passage level for the work
	* identified by the urn.
	* @param urn Identifying a passage of a text.
	* @return String of reference.
	*/
	public String getLastRef(CtsUrn urn)


	/**
	* Retrieves sibling references of identified
	* passage.
	* @param urn Identifying a passage of a text.
	* @return String of Previous and Next references,
	* in that order.
	*
	*/
	public String getPrevNextReff(CtsUrn urn)

	/**
	* Retrieves sibling references of identified
	* passage.
	* @param urnStr String identifying a passage of a text.
	* @return String of Previous and Next references,
	* in that order.
	*
	*/
	public String getPrevNextReff(String urnStr)

	/**
	* Retrieves n logical references immediately preceding
	* the passage indicated by the urn.
	* @param urn Valid CTS URN identifying a passage of text.
	* @param n Integer of number of preceding citable passages
	* to return.
	* @return String of comma-separated list of valid logical,
	* as opposed to physical, references in resolvable-URN form.
	*/
	public String getLogicalPrevNReff(String urn, int n)

	/**
	* Retrieves n logical references immediately preceding
	* the passage indicated by the urn.
	* @param urn Valid CTS URN identifying a passage of text.
	* @param n Integer of number of preceding citable passages
	* to return.
	* @return String of comma-separated list of valid logical,
	* as opposed to physical, references in resolvable-URN form.
	*/
	public String getLogicalPrevNReff(CtsUrn urn, int n)


	/**
	* Retrieves n logical references immediately following
	* the passage indicated by the urn.
	*/
	public String getLogicalNextNReff(String urn, int n)

	/**
	 * Takes a parsed URN in place of the String overload above it; n is the number of passages
	 * after the identified one whose references are requested. The preceding-reference pair above
	 * documents comma-separated, resolvable-URN output for its list.
	 */
	public String getLogicalNextNReff(CtsUrn urn, int n)
	/**
	* Retrieves text of n nodes immediately following the
	* one indicated by the passage URN.
	* @param urn Valid CTS URN identifying a passage of text.
	* @param n Integer of number of following citable passages
	* to return.
	* @return String of the contents of up to n passages, so
	* that the returned text only runs to the end
	* of the citation scheme (eg, it doesn't go across work
	* boundaries).
	*/
	public String getLogicalNextN(String urn, int n)


	/**
	 * Takes a parsed URN but answers the same query as the String form documented above: up to n
	 * following passages, stopping at the end of the citation scheme. For example, starting from
	 * passage 3 of a five-passage text with n = 4, at most passages 4 and 5 can be returned, so a
	 * caller cannot assume the result holds n passages.
	 */
	public String getLogicalNextN(CtsUrn urn, int n)

	/**
	* Retrieves text of n nodes immediately preceding the
	* one indicated by the passage URN.
	*/
	public String getLogicalPrevN(String urnStr, int n)

	/**
	 * Takes a parsed URN for the same query as the String getLogicalPrevN above. It runs in the
	 * opposite direction to getLogicalNextN, returning text of passages that precede the
	 * identified one rather than follow it.
	 */
	public String getLogicalPrevN(CtsUrn urn, int n)
	/** Retrieves the content of the next node after the one identified by
	* the passage URN.
	* @param urn Valid CTS URN identifying a passage of text.
	* @return String of the contents of the passage, or null if the passage
	* identified is the last in its text.
	*/
	public String getLogicalNext(String urn)

	/** Retrieves the content of the next node after the one identified by
	* the passage URN.
	* @param urn Valid CTS URN identifying a passage of text.
	* @return String of the contents of the passage, or null if the passage
	* identified is the last in its text.
	*/
	public String getLogicalNext(CtsUrn urn)

	/** Retrieves the content of the node before the one identified by
	* the passage URN.
	*/
	public String getLogicalPrev(String urn)

	/**
	 * Takes a parsed URN for the same query as the String getLogicalPrev above. It steps backward
	 * where getLogicalNext steps forward. The null-at-end behaviour is documented only for
	 * getLogicalNext, so callers should not rely on a particular return when no earlier passage
	 * exists.
	 */
	public String getLogicalPrev(CtsUrn urn)
	/**
	* Retrieves content of the passage identified by the URN.
	* @param passageUrn Valid URN identifying a citable passage of text.
	* @return String of the contents of the passage.
	*/
	public String getPassageForUrn(CtsUrn passageUrn)

	/**
	 * Takes the URN as a String, matching the CtsUrn form documented just above. The counting
	 * method that follows has only a CtsUrn form, so code holding a String URN must obtain a
	 * CtsUrn before it can count contained leaf nodes.
	 */
	public String getPassageForUrn(String passageUrn)

	/**
	* Count number of leaf passages at end of citation
	* hierarchy identified by URN.
	* @param passageUrn Valid URN identifying a citable passage of text.
	* @return integer of number of citable, leaf nodes under passageUrn.
	*/
	public int countContainedNodes(CtsUrn passageUrn)
}
