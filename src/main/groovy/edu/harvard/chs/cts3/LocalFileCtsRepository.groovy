/*
 * Reads citable documents stored as files under one root directory, addressing each document by a
 * CTS URN. The file path for a URN is the root directory joined with the document name the
 * TextInventory gives for that URN, so both fields together decide which file any retrieval
 * touches. Each String overload that has a body parses its argument into a CtsUrn and delegates to
 * the CtsUrn overload. Retrieval comes as a whole String, a raw stream or a decoding reader, all
 * opened fresh on each call.
 */
package edu.harvard.chs.cts3

/**
 * Implementation of the Groovy interface CtsRepository.
 * Allows a programmer to act upon a repository as it it were one Groovy
 * object.
 *
 */
class LocalFileCtsRepository implements CtsRepository {
	
  /**
   * Prefix of every path built for a URN; final and set only by the constructors.
   */
  final File rootDirectory
  /**
   * Supplies the root-relative document name for a URN, so a URN the inventory cannot resolve
   * cannot be located on disk.
   */
  final TextInventory inventory

  LocalFileCtsRepository(String dirName, TextInventory inv) {
    // The name is only wrapped as a File; nothing checks here that the directory exists.
    this.rootDirectory = new File(dirName)
    this.inventory = inv
  }
	
  LocalFileCtsRepository(File dir, TextInventory inv) {
    this.rootDirectory = dir
    this.inventory = inv
  }
	
  /** Provide a human-readable description of the
   * repository.  
   */
  String getRepositoryDescription() {
    """This CTS repository is implemented using files in a
      local file system.  For a summary of the contents, see the
      DC metadata for various collections documented in the TextInventory.
      """
  }

  /** Returns true if URN can be retrieved as a passage or
   * document from the current repository. */	
  
  boolean urnAccessible(String urnString) {
    def urn = new CtsUrn(urnString)
    // The constructor never yields null, so the false branch is reached only if the parsed CtsUrn
    // itself evaluates false under Groovy truth.
    if (urn) {
        return urnAccessible(urn)
    } else {
        return false
    }
  }
	
  boolean urnAccessible(CtsUrn urn) {
    // canRead is false both for a missing file and for an unreadable one, so a URN the inventory
    // names is still reported inaccessible until its file can be opened.
    new File(fileNameForUrn(urn)).canRead()
  }
		
  String getCitableDocument(String urnString) {
    def urn = new CtsUrn(urnString)
    if (urn) {
        return getCitableDocument(urn)
    } else { 
        return null
    }
  }
	
  /** Retrieve a citable document as a String. */
  String getCitableDocument(CtsUrn urn) {
    // With a root of /data and an inventory name of works/a.xml, the path is /data/works/a.xml.
    def fName = fileNameForUrn(urn)
    // Every call logs the resolved path to standard error.
    System.err.println("GETCITABLE:  file ${fName}")
    // Loads the whole file into memory as UTF-8; a missing or unreadable file throws rather than
    // returning null.
    new File(fName).getText("UTF-8")
  }

  /** Retrieve a citable document as a FileInputStream.*/
  FileInputStream getCitableDocumentFileInputStream(CtsUrn urn) {
    // The caller owns the returned stream and must close it.
    return new FileInputStream(fileNameForUrn(urn))
  }

  /** Retrieve a citable document as an InputStreamReader.*/
  InputStreamReader getCitableDocumentInputStreamReader(CtsUrn urn) {
    // Decodes as UTF-8, matching getCitableDocument.
    return new InputStreamReader(new FileInputStream(fileNameForUrn(urn)),"UTF-8") 
  }	

  /** Retrieve a citable document as an InputStreamReader, using the
      specified encoding.*/
  InputStreamReader getCitableDocumentInputStreamReader(CtsUrn urn, String encoding) {
	  // An encoding name the JVM does not support makes the InputStreamReader constructor throw.
	  return new InputStreamReader(new FileInputStream(fileNameForUrn(urn)),encoding)
  }
		
  /** Create a module-internal file path for a given URN. */
  private String fileNameForUrn(CtsUrn urn) {
	  "${rootDirectory}/" + inventory.docnameForOnline(urn)
  }
		
  String getFirstNode(String urnString) {
    def urn = new CtsUrn(urnString)
    if (urn) {
        return getFirstNode(urn)
    } else { 
        return null
    }
  } 
	
  String getFirstNode(CtsUrn urn) {
    return null
  }
		
  String getLastNode(String urnString) {
    def urn = new CtsUrn(urnString)
    if (urn) {
        return getLastNode(urn)
    } else { 
        return null
    }
  }
	
  String getLastNode(CtsUrn urn)	 {
    return null
  }
		
  String getLogicalNext(String urnString)	 {
    def urn = new CtsUrn(urnString)
    if (urn) {
        return getLogicalNext(urn)
    } else { 
        return null
    }
  } 
	
  String getLogicalNext(CtsUrn urn)	 {
    return null
  }
		
  String getLogicalPrev(String urnString)	 {
    def urn = new CtsUrn(urnString)
    if (urn) {
        return getLogicalPrev(urn)
    } else { 
        return null
    }
  } 
	
  String getLogicalPrev(CtsUrn urn)	 {
    return null
  }
	
	
		
  String getFirstRef(String urnString) {
    return null
  }
		
  String getFirstRef(CtsUrn urn) {
    return null
  }
	
	
  String getLastRef(String urnString)	 {
    return null
  }
		
  String getLastRef(CtsUrn urn)	 {
    return null
  }
	
  String getPrevNextReff(CtsUrn urn)	 {
    return null
  }
	
  String getPrevNextReff(String urnString) {
    return null
  }

  String getPassageForUrn(CtsUrn urn) {
    return null
  }
  String getPassageForUrn(String urnString) {
    return null
  }

	
  String getLogicalNextN(String urnString, int n)	 {
    return null
  }
	
  String getLogicalNextN(CtsUrn urn, int n)	 {
    return null
  }
	
  String getLogicalPrevN(String urnString, int n)	 {
    return null
  }
	
  String getLogicalPrevN(CtsUrn urn, int n)	 {
    return null
  }
	
  String getLogicalPrevNReff(String urnString, int n)	 {
    return null
  }
	
  String getLogicalPrevNReff(CtsUrn urn, int n) 	 {
    return null
  }
	
  String getLogicalNextNReff(CtsUrn urn, int n) 	 {
    return null
  }
		
  String getLogicalNextNReff(String urnString, int n)	 {
    return null
  }
	
  int countContainedNodes(CtsUrn urn)	 {
    return 0
  }
	
	
  String getReff(String  urnString, int level)	 {
    return null
  }
	
  String getReff(CtsUrn urn, int limit) 	 {
    return null
  }
	
  String getReff(CtsUrn urn) 	 {
    return null
  }
	
  String getReff(String urnString) 	 {
    return null
  }
	
  /**
   * Shows the root directory so repositories built on different roots can be told apart.
   */
  String toString() {
    "Local file repository with root dir ${rootDirectory} "
  }
}
