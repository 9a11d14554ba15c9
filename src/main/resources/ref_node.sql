-- The table that PostgresCtsRepository reads: one row for each citable node of a text.
-- urn: the node's CTS URN, matched with ~ regular expressions and with =.
-- sequence_num: the node's position in document order.
-- ancestorpath: slash-separated element steps that contain the node, such as
--   /TEI/text/body/div[@n='1'], with predicates written as attributes.
-- node_content: the node's XML markup.
-- citation_template: the node's citation scheme, one ? for each level, such as ?.?
CREATE TABLE IF NOT EXISTS ref_node (
	urn text NOT NULL,
	sequence_num integer NOT NULL,
	ancestorpath text NOT NULL,
	node_content text NOT NULL,
	citation_template text NOT NULL
);
