/*
 * Test helper: the sample of example/ as the library's caller joins it. The repository connects to
 * the database that the README names and loads the shipped schema and the sample rows once.
 */
package edu.harvard.chs.cts3

import groovy.xml.XmlSlurper

class SampleData {

	static final String EDITION = "urn:cts:greekLit:tlg0012.tlg001.sample"
	static final String TRANSLATION = "urn:cts:greekLit:tlg0012.tlg001.sampleEng"
	static final TextInventory inventory = new TextInventory(new File("example/sample-inventory.xml"))
	private static PostgresCtsRepository repository

	static synchronized PostgresCtsRepository getRepository() {
		if (repository == null) {
			def setting = { String property, String variable, String fallback ->
				System.getProperty(property) ?: System.getenv(variable) ?: fallback
			}
			repository = new PostgresCtsRepository(setting("cts.db.url", "CTS_DB_URL", "jdbc:postgresql://localhost:5432/cts"),
				setting("cts.db.user", "CTS_DB_USER", "cts"), setting("cts.db.password", "CTS_DB_PASSWORD", "cts"), "org.postgresql.Driver")
			repository.sql.execute(CtsUrn.getResource("/ref_node.sql").getText("UTF-8"))
			repository.sql.execute(new File("example/sample-rows.sql").getText("UTF-8"))
			repository.nsDeclarations = ' xmlns:tei="http://www.tei-c.org/ns/1.0"'
		}
		return repository
	}

	static Cts getCts() {
		return new Cts(inventory, getRepository())
	}

	static TextInventory inventoryOf(String xml) {
		return new TextInventory(new InputStreamReader(new ByteArrayInputStream(xml.getBytes("UTF-8")), "UTF-8"))
	}

	/** Parses an XML reply, failing on XML that is not well-formed. */
	static parse(String xml) {
		return new XmlSlurper().parseText(xml)
	}

	/** Texts of the elements with this local name anywhere in an XML reply. */
	static List texts(String xml, String name) {
		return parse(xml).'**'.findAll { it.name() == name }*.text()
	}

	/** The passages of these "book.line" references as URNs of the sample edition. */
	static List urns(String... refs) {
		return refs.collect { EDITION + ":" + it }
	}
}
