/*
 * Example of the library's use. It loads the sample in this folder into the PostgreSQL database
 * that the README names, builds a TextInventory, a PostgresCtsRepository and a Cts as a caller
 * would, and prints the reply to each CTS request. Run it from the project's root with
 * mvn -q compile exec:java
 */
import edu.harvard.chs.cts3.*

def setting = { String property, String variable, String fallback ->
	System.getProperty(property) ?: System.getenv(variable) ?: fallback
}
def inventory = new TextInventory(new File("example/sample-inventory.xml"))
def repository = new PostgresCtsRepository(setting("cts.db.url", "CTS_DB_URL", "jdbc:postgresql://localhost:5432/cts"),
	setting("cts.db.user", "CTS_DB_USER", "cts"), setting("cts.db.password", "CTS_DB_PASSWORD", "cts"), "org.postgresql.Driver")
repository.sql.execute(CtsUrn.getResource("/ref_node.sql").getText("UTF-8"))
repository.sql.execute(new File("example/sample-rows.sql").getText("UTF-8"))

def edition = "urn:cts:greekLit:tlg0012.tlg001.sample"
repository.nsDeclarations = inventory.nsMapForUrn(edition).collect { prefix, uri -> " xmlns:${prefix}=\"${uri}\"" }.join()
def cts = new Cts(inventory, repository)
def localCts = new Cts(inventory, new LocalFileCtsRepository("example", inventory))

def show = { String request, String reply -> println "== ${request}\n${reply}\n" }
show "GetCapabilities", cts.replyToGetCapabilities()
show "GetValidReff ${edition}", cts.replyToGetValidReff(new CtsUrn(edition))
show "GetValidReff ${edition} level 1", cts.replyToGetValidReff(edition, 1)
show "GetValidReff ${edition}:2 level 2", cts.replyToGetValidReff("${edition}:2", 2)
show "GetValidReff ${edition} level 3, deeper than the citation scheme", cts.replyToGetValidReff(edition, 3)
show "GetFirstRef ${edition}", cts.replyToGetFirstRef(edition)
show "GetPrevNextUrn ${edition}:1.12", cts.replyToGetPrevNextUrn(new CtsUrn("${edition}:1.12"))
show "GetPassage ${edition}:1.1", cts.replyToGetPassage(new CtsUrn("${edition}:1.1"))
show "GetPassage ${edition}:2.5 context 2", cts.replyToGetPassage(new CtsUrn("${edition}:2.5"), 2)
show "GetPassagePlus ${edition}:1.1-1.3", cts.replyToGetPassagePlus(new CtsUrn("${edition}:1.1-1.3"))
show "GetPassagePlus ${edition}:2.5 context 1", cts.replyToGetPassagePlus(new CtsUrn("${edition}:2.5"), 1)
show "GetCitableText ${edition} from PostgreSQL", cts.replyToGetCitableText(new CtsUrn(edition))
show "GetCitableText ${edition} from local files", localCts.replyToGetCitableText(new CtsUrn(edition))
show "GetPassage ${edition}:3.1, not in the repository", cts.replyToGetPassage(new CtsUrn("${edition}:3.1"))
