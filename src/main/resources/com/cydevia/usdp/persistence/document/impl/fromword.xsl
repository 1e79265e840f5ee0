<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns the WordML of one field (description, comment, Text custom field, Word comment) into
     HTML under one root element; see WorkItemElement.getFormatedText. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:w="http://schemas.microsoft.com/office/word/2003/wordml"
    xmlns:v="urn:schemas-microsoft-com:vml"
    xmlns:aml="http://schemas.microsoft.com/aml/2001/core"
    exclude-result-prefixes="w v aml">

    <xsl:output method="xml" indent="no" omit-xml-declaration="yes"/>

    <xsl:template match="/">
        <html><xsl:apply-templates select="*/node()"/></html>
    </xsl:template>

    <!-- Only w:t text is content; field codes, binary data, properties and nested Word comments are left out. -->
    <xsl:template match="text()|w:pPr|w:rPr|aml:annotation[@w:type='Word.Comment']"/>

    <xsl:template match="w:t"><xsl:value-of select="."/></xsl:template>

    <!-- An empty paragraph gives <p/>, which the caller turns into <br/>. -->
    <xsl:template match="w:p">
        <xsl:choose>
            <xsl:when test="w:pPr/w:listPr"><ul><li><xsl:apply-templates/></li></ul></xsl:when>
            <xsl:otherwise><p><xsl:apply-templates/></p></xsl:otherwise>
        </xsl:choose>
    </xsl:template>

    <xsl:template match="w:r">
        <xsl:choose>
            <xsl:when test="w:rPr/w:b[not(@w:val='off')]"><b><xsl:apply-templates select="." mode="i"/></b></xsl:when>
            <xsl:otherwise><xsl:apply-templates select="." mode="i"/></xsl:otherwise>
        </xsl:choose>
    </xsl:template>

    <xsl:template match="w:r" mode="i">
        <xsl:choose>
            <xsl:when test="w:rPr/w:i[not(@w:val='off')]"><i><xsl:apply-templates select="." mode="u"/></i></xsl:when>
            <xsl:otherwise><xsl:apply-templates select="." mode="u"/></xsl:otherwise>
        </xsl:choose>
    </xsl:template>

    <xsl:template match="w:r" mode="u">
        <xsl:choose>
            <xsl:when test="w:rPr/w:u[not(@w:val='none')]"><u><xsl:apply-templates/></u></xsl:when>
            <xsl:otherwise><xsl:apply-templates/></xsl:otherwise>
        </xsl:choose>
    </xsl:template>

    <xsl:template match="w:tab"><tab/></xsl:template>

    <xsl:template match="w:br|w:cr"><br/></xsl:template>

    <xsl:template match="v:imagedata"><img src="{@src}"/></xsl:template>

    <xsl:template match="w:tbl"><table border="1"><xsl:apply-templates select="w:tr"/></table></xsl:template>

    <xsl:template match="w:tr"><tr><xsl:apply-templates select="w:tc"/></tr></xsl:template>

    <xsl:template match="w:tc"><td><xsl:apply-templates/></td></xsl:template>

</xsl:stylesheet>
