<html>
<head><title>Database property ${name?html}</title></head>
<body>
<h1>Database property ${name?html}<#if id?has_content> of ${id?html}</#if></h1>
<form method="post" action="../dbprops?id=${id?url}" enctype="application/x-www-form-urlencoded">
<input type="hidden" name="property-name" value="${name?html}">
Value <input name="property-value"> <input type="submit" value="Save">
</form>
</body>
</html>
