<?xml version="1.0" encoding="UTF-8"?>
<!-- Pass 2: the report of problemReportTransform*.xsl to the HTML fragment of the notification page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" omit-xml-declaration="yes"/>
<xsl:template match="/report">
<h2><xsl:value-of select="@title"/></h2>
<table>
<xsl:for-each select="field">
<tr><td><xsl:value-of select="@name"/></td><td><xsl:value-of select="."/></td></tr>
</xsl:for-each>
</table>
<p><a href="/supportingData?id={@id}">Supporting data</a></p>
</xsl:template>
</xsl:stylesheet>
