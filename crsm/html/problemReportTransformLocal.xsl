<?xml version="1.0" encoding="UTF-8"?>
<!-- Pass 1 for local delivery (remote async or OSEM): as problemReportTransform.xsl without the remote delivery times. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="xml" encoding="UTF-8"/>
<xsl:template match="/problemReport">
<report id="{MESSAGE_ID}" title="{CASE_TITLE}">
<xsl:for-each select="*[not(self::HP_OOSIdentifiers or self::PRODUCT_SUPPORTING_DATA or self::AUTHORIZED_TIME or self::SEND_TIME) and normalize-space(.) != '']">
<field name="{name()}">
<xsl:choose>
<xsl:when test="@DISPLAY"><xsl:value-of select="@DISPLAY"/></xsl:when>
<xsl:otherwise><xsl:value-of select="."/></xsl:otherwise>
</xsl:choose>
</field>
</xsl:for-each>
</report>
</xsl:template>
</xsl:stylesheet>
