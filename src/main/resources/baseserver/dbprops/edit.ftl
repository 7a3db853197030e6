<html>
<head><title>Database property ${name?html}</title></head>
<body>
<h1>Database property ${name?html}<#if id?has_content> of ${id?html}</#if></h1>
<form method="post" action="../dbprops?id=${id?url}" onsubmit="return send(this.method, this.action, new URLSearchParams(new FormData(this)))">
<input type="hidden" name="property-name" value="${name?html}">
Value <input name="property-value"> <input type="submit" value="Save">
</form>
<form method="post" action="${name?url}?id=${id?url}" onsubmit="return send('DELETE', this.action, null)">
<input type="submit" value="Delete">
</form>
<pre id="result"></pre>
<script>
function send(method, url, body) {
    var request = new XMLHttpRequest();
    request.open(method, url, false);
    request.setRequestHeader("Accept", "application/json");
    request.send(body);
    document.getElementById("result").textContent = request.responseText;
    return false;
}
</script>
</body>
</html>
