/*
 * How two passages of one text stand to each other in document order, as
 * PostgresCtsRepository.urnTopology reports it.
 */
package edu.harvard.chs.cts3

enum Topology {
	EQUALS, PRECEDES, FOLLOWS, IS_CONTAINED_BY, CONTAINS, PRECEDES_AND_OVERLAPS, OVERLAPS_AND_FOLLOWS
}
