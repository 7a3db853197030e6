<html>
<head><title>New database property</title></head>
<body>
<h1>New database property</h1>
<form method="post" action="dbprops" onsubmit="return send(this.method, this.action, new URLSearchParams(new FormData(this)))">
Name <input name="property-name"> Value <input name="property-value">
<input type="submit" value="Add">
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
