/*
 * Serializes a groovy.util.Node tree to an XML string by replaying each node recursively as a
 * MarkupBuilder call that writes into a StringWriter. The two-argument method sets up the writer
 * and builder. The private method emits one element with its attributes, then descends into the
 * children, and can strip namespace braces from names.
 */
package edu.harvard.chs.cts3

import groovy.xml.MarkupBuilder

/** A class for serializing groovy nodes
 *  of type groovy.util.Node. 
 *  The groovy MarkupBuilder does the heavy lifting.
*/

class GnodeSerializer {
	
	
	
	/** Serialize a groovy Node (groovy.util.Node)
	 *  as an XML String, ignoring namespaces.
	 * @param Node gn A Groovy Node.
	 * @return String, the serialization result.
	 */
	
		
	public String serializeNode(Node gn){
		return serializeNode(gn,true)
	}
	
	/** Serialize a groovy Node (groovy.util.Node)
	 *  as an XML String.
	 * @param Node gn A Groovy Node.
	 * @param boolean omitNS Set true to ignore namespaces
	 * @return String, the serialization result, or null if gn is null.
	 */
	public String serializeNode(Node gn, boolean omitNS) {
		if (gn) { 
			def w = new StringWriter()		
			def builder = new MarkupBuilder(w)
			buildNode(builder, gn, omitNS)
			return w.toString()
		} else {
			return null
		}
	}
	
	

	private void buildNode(MarkupBuilder builder, Node gn, boolean omitNS) {				
		def gnName = "${gn.name()}"
		
		// Remove everything in curly brackets if omitNS
		 		
		if (omitNS) {
			// For example, {urn:x}div becomes div.
			gnName = gnName.replaceAll('\\{[^\\}]+\\}','')
		}
		
		Map nodeAttrs = [:]
		gn.attributes().each {att ->
			if (omitNS) {
				String attName = "${att.key}"
				// Attributes in the XML namespace keep the xml: prefix
				attName = attName.replaceAll('\\{http://www.w3.org/XML/1998/namespace\\}','xml:')
				// Attributes in any other namespace keep their braced names unchanged.
				nodeAttrs.put(attName,att.value)
			} else {
				nodeAttrs.put(att.key, att.value)
			}
			
			
		}
		
		// A node with text is written without its child nodes
		
		if (gn.localText().join()) {

			
			builder."${gnName}"(nodeAttrs,gn.localText().join())
		} else {
			
			
			// Here the text is empty, so the closure recurses into each child inside this element.
			builder."${gnName}"(nodeAttrs, gn.localText().join()) {
				gn.children().each {
					buildNode(builder, it, omitNS)
				}
			}
		}
	}
	
	
		
}
