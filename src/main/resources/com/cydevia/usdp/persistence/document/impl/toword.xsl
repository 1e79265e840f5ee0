<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns the normalised HTML of a field into WordML paragraphs and tables under one root element;
     see WordHelper.setFormattedText. Pictures come through the PictureTool extension functions. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:w="http://schemas.microsoft.com/office/word/2003/wordml"
    xmlns:v="urn:schemas-microsoft-com:vml"
    xmlns:pt="java:com.cydevia.usdp.persistence.document.impl.PictureTool"
    exclude-result-prefixes="pt">

    <xsl:output method="xml" indent="no"/>

    <xsl:template match="/">
        <w:body><xsl:for-each select="//body"><xsl:call-template name="blocks"/></xsl:for-each></w:body>
    </xsl:template>

    <!-- The children of a block container: block elements become w:p or w:tbl, each run of inline
         nodes between them one w:p. A br that does not end such a run is an empty paragraph. -->
    <xsl:template name="blocks">
        <xsl:for-each select="node()[not(self::text()) or normalize-space()]">
            <xsl:variable name="start" select="not(preceding-sibling::node()[not(self::text()) or normalize-space()][1][not(self::p or self::div or self::table or self::ul or self::ol or self::br or self::h1 or self::h2 or self::h3 or self::h4 or self::h5 or self::h6 or self::pre or self::blockquote)])"/>
            <xsl:choose>
                <xsl:when test="self::br"><xsl:if test="$start"><w:p><w:pPr/></w:p></xsl:if></xsl:when>
                <xsl:when test="self::p or self::div or self::table or self::ul or self::ol or self::h1 or self::h2 or self::h3 or self::h4 or self::h5 or self::h6 or self::pre or self::blockquote">
                    <xsl:apply-templates select="." mode="b"/>
                </xsl:when>
                <xsl:when test="$start"><w:p><w:pPr/><xsl:apply-templates select="." mode="run"/></w:p></xsl:when>
            </xsl:choose>
        </xsl:for-each>
    </xsl:template>

    <xsl:template match="node()" mode="run">
        <xsl:apply-templates select="."/>
        <xsl:apply-templates select="following-sibling::node()[1][not(self::p or self::div or self::table or self::ul or self::ol or self::br or self::h1 or self::h2 or self::h3 or self::h4 or self::h5 or self::h6 or self::pre or self::blockquote)]" mode="run"/>
    </xsl:template>

    <!-- Block elements -->
    <xsl:template match="p|h1|h2|h3|h4|h5|h6|pre" mode="b">
        <w:p><w:pPr/><xsl:apply-templates/></w:p>
    </xsl:template>

    <xsl:template match="div|blockquote" mode="b"><xsl:call-template name="blocks"/></xsl:template>

    <xsl:template match="ul|ol" mode="b"><xsl:apply-templates select="li|ul|ol" mode="b"/></xsl:template>

    <!-- A list item is an indented paragraph that starts with a bullet or its number; nested lists
         and tables follow it. -->
    <xsl:template match="li" mode="b">
        <w:p><w:pPr><w:ind w:left="{360 * count(ancestor::ul|ancestor::ol)}"/></w:pPr>
            <w:r><w:rPr/><w:t>
                <xsl:choose>
                    <xsl:when test="parent::ol"><xsl:value-of select="count(preceding-sibling::li) + 1"/>. </xsl:when>
                    <xsl:otherwise>&#8226; </xsl:otherwise>
                </xsl:choose>
            </w:t></w:r>
            <xsl:apply-templates select="node()[not(self::ul or self::ol or self::table)]"/>
        </w:p>
        <xsl:apply-templates select="ul|ol|table" mode="b"/>
    </xsl:template>

    <xsl:template match="table" mode="b">
        <w:tbl>
            <w:tblPr><w:tblW w:w="0" w:type="auto"/><w:tblBorders>
                <w:top w:val="single" w:sz="4" w:space="0" w:color="auto"/>
                <w:left w:val="single" w:sz="4" w:space="0" w:color="auto"/>
                <w:bottom w:val="single" w:sz="4" w:space="0" w:color="auto"/>
                <w:right w:val="single" w:sz="4" w:space="0" w:color="auto"/>
                <w:insideH w:val="single" w:sz="4" w:space="0" w:color="auto"/>
                <w:insideV w:val="single" w:sz="4" w:space="0" w:color="auto"/>
            </w:tblBorders></w:tblPr>
            <xsl:for-each select="tr|*/tr">
                <w:tr>
                    <xsl:for-each select="td|th">
                        <w:tc><xsl:call-template name="blocks"/>
                            <xsl:if test="not(*) and normalize-space() = ''"><w:p><w:pPr/></w:p></xsl:if>
                        </w:tc>
                    </xsl:for-each>
                </w:tr>
            </xsl:for-each>
        </w:tbl>
    </xsl:template>

    <!-- Inline content; elements without a template pass their children on. -->
    <xsl:template match="script|style"/>

    <xsl:template match="text()">
        <w:r><xsl:call-template name="rPr"/><w:t><xsl:value-of select="translate(., '&#10;&#13;&#9;', '   ')"/></w:t></w:r>
    </xsl:template>

    <!-- The tabs and spaces that WordHelper put in as <span space="10">tab</span> and <span space="2">space</span> -->
    <xsl:template match="span[@space]">
        <w:r><xsl:call-template name="rPr"/>
            <xsl:choose>
                <xsl:when test="@space = '10'"><w:tab/></xsl:when>
                <xsl:otherwise><w:t><xsl:text> </xsl:text></w:t></xsl:otherwise>
            </xsl:choose>
        </w:r>
    </xsl:template>

    <xsl:template match="br"><w:r><xsl:call-template name="rPr"/><w:br/></w:r></xsl:template>

    <xsl:template match="img">
        <xsl:variable name="src" select="string(@src)"/>
        <xsl:variable name="name" select="string(pt:getPictureName($src))"/>
        <xsl:if test="string-length($name) > 0">
            <w:r><w:pict>
                <w:binData w:name="wordml://{$name}"><xsl:value-of select="pt:getBase64Data($src)"/></w:binData>
                <v:shape style="width:{pt:getWidth($src)};height:{pt:getHeight($src)}"><v:imagedata src="wordml://{$name}"/></v:shape>
            </w:pict></w:r>
        </xsl:if>
    </xsl:template>

    <!-- Bold, italic and underline from the elements and the inline CSS that HTMLNormalizer wrote -->
    <xsl:template name="rPr">
        <w:rPr>
            <xsl:if test="ancestor::*[self::b or self::strong or contains(translate(@style, ' ', ''), 'font-weight:bold')]"><w:b/></xsl:if>
            <xsl:if test="ancestor::*[self::i or self::em or contains(translate(@style, ' ', ''), 'font-style:italic')]"><w:i/></xsl:if>
            <xsl:if test="ancestor::*[self::u or contains(@style, 'underline')]"><w:u w:val="single"/></xsl:if>
        </w:rPr>
    </xsl:template>

</xsl:stylesheet>
