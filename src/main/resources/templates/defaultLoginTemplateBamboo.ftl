<form id="loginForm" method="post" action="userlogin.action">
<label>Username <input name="os_username"></label>
<label>Password <input type="password" name="os_password"></label>
<button type="submit">Log in</button>
</form>
