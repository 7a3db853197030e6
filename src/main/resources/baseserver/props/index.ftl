<html>
<head><title>Properties</title></head>
<body>
<h1>Properties<#if id?has_content> of ${id?html} (${instance_hostname?html})</#if></h1>
<p>Read one: GET <code>/baseserver/props/{name}<#if id?has_content>?id=${id?url}</#if></code>.
Set one: POST a JSON <code>{"name": ..., "value": ...}</code> to <code>/baseserver/props</code>.
Remove one: DELETE <code>/baseserver/props/{name}</code>.</p>
<p><a href="../../status?props">All properties</a></p>
</body>
</html>
