-- Sample rows for the ref_node table (src/main/resources/ref_node.sql): books 1 and 2 of the
-- sample edition in sample-inventory.xml, one row a line, cited as book.line.
DELETE FROM ref_node WHERE urn LIKE 'urn:cts:greekLit:tlg0012.tlg001.sample:%';
INSERT INTO ref_node (urn, sequence_num, ancestorpath, node_content, citation_template) VALUES
('urn:cts:greekLit:tlg0012.tlg001.sample:1.1', 1, '/TEI/text/body/div[@n=''1'']', '<l n="1">μῆνιν ἄειδε θεὰ Πηληϊάδεω Ἀχιλῆος</l>', '?.?'),
('urn:cts:greekLit:tlg0012.tlg001.sample:1.2', 2, '/TEI/text/body/div[@n=''1'']', '<l n="2">οὐλομένην, ἣ μυρί᾽ Ἀχαιοῖς ἄλγε᾽ ἔθηκε,</l>', '?.?'),
('urn:cts:greekLit:tlg0012.tlg001.sample:1.3', 3, '/TEI/text/body/div[@n=''1'']', '<l n="3">πολλὰς δ᾽ ἰφθίμους ψυχὰς Ἄϊδι προΐαψεν</l>', '?.?'),
('urn:cts:greekLit:tlg0012.tlg001.sample:1.4', 4, '/TEI/text/body/div[@n=''1'']', '<l n="4">ἡρώων, αὐτοὺς δὲ ἑλώρια τεῦχε κύνεσσιν</l>', '?.?'),
('urn:cts:greekLit:tlg0012.tlg001.sample:1.5', 5, '/TEI/text/body/div[@n=''1'']', '<l n="5">οἰωνοῖσί τε πᾶσι, Διὸς δ᾽ ἐτελείετο βουλή,</l>', '?.?'),
('urn:cts:greekLit:tlg0012.tlg001.sample:1.6', 6, '/TEI/text/body/div[@n=''1'']', '<l n="6">ἐξ οὗ δὴ τὰ πρῶτα διαστήτην ἐρίσαντε</l>', '?.?'),
('urn:cts:greekLit:tlg0012.tlg001.sample:1.7', 7, '/TEI/text/body/div[@n=''1'']', '<l n="7">Ἀτρεΐδης τε ἄναξ ἀνδρῶν καὶ δῖος Ἀχιλλεύς.</l>', '?.?'),
('urn:cts:greekLit:tlg0012.tlg001.sample:1.8', 8, '/TEI/text/body/div[@n=''1'']', '<l n="8">τίς τ᾽ ἄρ σφωε θεῶν ἔριδι ξυνέηκε μάχεσθαι;</l>', '?.?'),
('urn:cts:greekLit:tlg0012.tlg001.sample:1.9', 9, '/TEI/text/body/div[@n=''1'']', '<l n="9">Λητοῦς καὶ Διὸς υἱός· ὃ γὰρ βασιλῆϊ χολωθεὶς</l>', '?.?'),
('urn:cts:greekLit:tlg0012.tlg001.sample:1.10', 10, '/TEI/text/body/div[@n=''1'']', '<l n="10">νοῦσον ἀνὰ στρατὸν ὄρσε κακήν, ὀλέκοντο δὲ λαοί,</l>', '?.?'),
('urn:cts:greekLit:tlg0012.tlg001.sample:1.11', 11, '/TEI/text/body/div[@n=''1'']', '<l n="11">οὕνεκα τὸν Χρύσην ἠτίμασεν ἀρητῆρα</l>', '?.?'),
('urn:cts:greekLit:tlg0012.tlg001.sample:1.12', 12, '/TEI/text/body/div[@n=''1'']', '<l n="12">Ἀτρεΐδης· ὃ γὰρ ἦλθε θοὰς ἐπὶ νῆας Ἀχαιῶν</l>', '?.?'),
('urn:cts:greekLit:tlg0012.tlg001.sample:2.1', 13, '/TEI/text/body/div[@n=''2'']', '<l n="1">Ἄλλοι μέν ῥα θεοί τε καὶ ἀνέρες ἱπποκορυσταὶ</l>', '?.?'),
('urn:cts:greekLit:tlg0012.tlg001.sample:2.2', 14, '/TEI/text/body/div[@n=''2'']', '<l n="2">εὗδον παννύχιοι, Δία δ᾽ οὐκ ἔχε νήδυμος ὕπνος,</l>', '?.?'),
('urn:cts:greekLit:tlg0012.tlg001.sample:2.3', 15, '/TEI/text/body/div[@n=''2'']', '<l n="3">ἀλλ᾽ ὅ γε μερμήριζε κατὰ φρένα ὡς Ἀχιλῆα</l>', '?.?'),
('urn:cts:greekLit:tlg0012.tlg001.sample:2.4', 16, '/TEI/text/body/div[@n=''2'']', '<l n="4">τιμήσῃ, ὀλέσῃ δὲ πολέας ἐπὶ νηυσὶν Ἀχαιῶν.</l>', '?.?'),
('urn:cts:greekLit:tlg0012.tlg001.sample:2.5', 17, '/TEI/text/body/div[@n=''2'']', '<l n="5">ἥδε δέ οἱ κατὰ θυμὸν ἀρίστη φαίνετο βουλή,</l>', '?.?'),
('urn:cts:greekLit:tlg0012.tlg001.sample:2.6', 18, '/TEI/text/body/div[@n=''2'']', '<l n="6">πέμψαι ἐπ᾽ Ἀτρεΐδῃ Ἀγαμέμνονι οὖλον ὄνειρον·</l>', '?.?'),
('urn:cts:greekLit:tlg0012.tlg001.sample:2.7', 19, '/TEI/text/body/div[@n=''2'']', '<l n="7">καί μιν φωνήσας ἔπεα πτερόεντα προσηύδα·</l>', '?.?'),
('urn:cts:greekLit:tlg0012.tlg001.sample:2.8', 20, '/TEI/text/body/div[@n=''2'']', '<l n="8">βάσκ᾽ ἴθι οὖλε ὄνειρε θοὰς ἐπὶ νῆας Ἀχαιῶν·</l>', '?.?'),
('urn:cts:greekLit:tlg0012.tlg001.sample:2.9', 21, '/TEI/text/body/div[@n=''2'']', '<l n="9">ἐλθὼν ἐς κλισίην Ἀγαμέμνονος Ἀτρεΐδαο</l>', '?.?'),
('urn:cts:greekLit:tlg0012.tlg001.sample:2.10', 22, '/TEI/text/body/div[@n=''2'']', '<l n="10">πάντα μάλ᾽ ἀτρεκέως ἀγορευέμεν ὡς ἐπιτέλλω·</l>', '?.?');
