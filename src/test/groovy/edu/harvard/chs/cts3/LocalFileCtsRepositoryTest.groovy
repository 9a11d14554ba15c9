/*
 * Checks that LocalFileCtsRepository serves, from a folder, the whole file that the inventory's
 * docname names for a text, and how Cts replies with it.
 */
package edu.harvard.chs.cts3

import org.junit.Test

import static edu.harvard.chs.cts3.SampleData.*

class LocalFileCtsRepositoryTest {

	@Test
	void citableDocumentIsTheFileThatTheInventoryNames() {
		def repo = new LocalFileCtsRepository("example", inventory)
		def file = new File("example/sample-edition.xml").getText("UTF-8")
		assert repo.urnAccessible(EDITION)
		// A passage URN still gives the text of the whole file.
		assert repo.getCitableDocument(EDITION + ":1.1") == file
		assert repo.getCitableDocumentInputStreamReader(new CtsUrn(EDITION)).text == file
		def reply = parse(new Cts(inventory, repo).replyToGetCitableText(new CtsUrn(EDITION)))
		assert reply.reply.TEI.text.body.div*.@n*.text() == ["1", "2"]
		// Passages are not navigated in files, so a passage request answers code 3.
		assert texts(new Cts(inventory, repo).replyToGetPrevNextUrn(new CtsUrn(EDITION + ":1.1")), "code") == ["3"]
	}

	@Test
	void missingFileIsNotAccessible() {
		// With a folder that does not exist, the file cannot be read, so the edition is not
		// accessible and GetCitableText answers code 3.
		def repo = new LocalFileCtsRepository(new File("no-such-folder"), inventory)
		assert !repo.urnAccessible(EDITION)
		assert texts(new Cts(inventory, repo).replyToGetCitableText(new CtsUrn(EDITION)), "code") == ["3"]
	}
}
