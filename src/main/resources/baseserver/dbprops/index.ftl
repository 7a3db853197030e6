<html>
<head><title>Database properties</title></head>
<body>
<h1>Database properties<#if id?has_content> of ${id?html}</#if></h1>
<p><a href="../../v1/platform/base/dbprops">List (JSON)</a></p>
<form method="post" action="dbprops"><input type="submit" value="New property"></form>
<form method="post" onsubmit="this.action = 'dbprops/' + encodeURIComponent(this.elements['name'].value) + '?id=${id?url?js_string}'">
Name <input name="name"> <input type="submit" value="Edit or delete">
</form>
</body>
</html>
